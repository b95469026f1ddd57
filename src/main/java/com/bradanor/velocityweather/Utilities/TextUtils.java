/*
 * Treats a null or zero-length character sequence as empty.
 */
package com.bradanor.velocityweather.Utilities;

public class TextUtils {
  public static boolean isEmpty(CharSequence input) {
    return input == null || input.length() == 0;
  }
}
