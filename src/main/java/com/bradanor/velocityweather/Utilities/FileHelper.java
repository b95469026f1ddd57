/*
 * Reads a resource from the class loader as text and parses it into a JSONObject.
 */
package com.bradanor.velocityweather.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHelper {

  /**
   * Lines are rejoined with "\n", so non-empty content always ends in a newline; the reader uses
   * the platform default charset, and closing it closes the stream.
   */
  private static String readStream(InputStream inputStream) throws IOException {
    final StringBuilder outputString = new StringBuilder();

    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
      String line;

      while ((line = bufferedReader.readLine()) != null) {
        outputString.append(line);
        outputString.append("\n");
      }
    }

    return outputString.toString();
  }

  public static JSONObject getJSONDataFromFile(String filename) {
    JSONObject json;

    // Read and parse failures below are both rethrown as NullPointerException carrying the file
    // name.
    try {
      String data = readStream(FileHelper.class.getClassLoader().getResourceAsStream(filename));

      json  = new JSONObject(data);
    }
    catch (IOException e) {
      throw new NullPointerException("File reading error - " + filename);
    }
    catch (JSONException e) {
      throw new NullPointerException("JSON parsing error - " + filename);
    }

    return json;
  }
}
