/*
 * Keeps the app's list of weather alerts in memory and stores it, together with the ids of deleted
 * alerts, as JSON in a private SharedPreferences file. load runs from the constructor and turns
 * the stored text back into alerts through AlertDataDeserializer. When Gson fails, or an alert
 * comes back without an issue date, load falls back to repairBrokenJson, which rebuilds the alerts
 * key by key. retrieveAlerts fetches notices from ServerApi and merges each one through
 * updateAlertOrAdd, which, like the delete methods, ends in save. The deleted-id set is checked on
 * every merge, so an alert deleted here is not added back by a later fetch.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherAlert;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list and the deleted-id set are the instance's state, and every method that changes them
 * writes both back through save.
 */
public class BSAlertStorageManager {

  //Used for preventing double save and storage corruption
  private static Boolean saving = false;

  /**
   * Stays null until load assigns it, and load returns before assigning it when ServerApi has no
   * Context yet.
   */
  private ArrayList<BSWeatherAlert> alerts;

  // Ids of the alerts deleted here, kept so that the server's notices do not bring them back
  private HashSet<String> deletedAlertIds = new HashSet<String>();

  private static BSAlertStorageManager sharedAlertStorageManager = null;

  /**
   * Created on the first call, and that call also reads storage because the constructor runs load.
   */
  public static BSAlertStorageManager getInstance() {

    if (sharedAlertStorageManager == null) {
      sharedAlertStorageManager = new BSAlertStorageManager();
    }
    return sharedAlertStorageManager;
  }

  /**
   * The constructor is public, so other instances can be made; each one reads storage again and
   * has its own list and deleted-id set.
   */
  public BSAlertStorageManager() {
    load();
  }

  /**
   * Replaces every stored alert with 30 generated ones and saves them. The getLocations().get(0)
   * below throws if there are no favourite locations.
   */
  private void makeFakeAlerts() {
    ArrayList<BSWeatherAlert> fakeAlerts = new ArrayList<BSWeatherAlert>();

    Context context = ServerApi.getInstance().getContext();

    BSLocationModel bsLocation = BSFavLocManager.getInstance().getLocations().get(0);

    // The first 20 alerts get issue dates near now and the last 10 get a date eight days back,
    // since 3600 * 1000 * 24 * 8 ms is eight days.
    for (int i = 0; i < 30; i++) {
      BSWeatherAlert tempAlert = new BSWeatherAlert();
      if (i < 20) {
        int deltaHours = (int) ((Math.random() * 9) + 0);
        tempAlert.setIssueDate(new Date(new Date().getTime() - (3600 * deltaHours )));
      } else {
        tempAlert.setIssueDate(new Date(new Date().getTime() - (3600 * 1000L) * 24 * 8));
      }


      List<BSLocationModel> bsLocationModelList = new ArrayList<>(BSFavLocManager.getInstance().getLocations());
      BSLocationModel bsLMod = null;
      if (bsLocationModelList.size() > 0) {
        bsLMod = bsLocationModelList.get(0);
      }

      ArrayList<String> tempLocations = new ArrayList<String>();
      if (bsLMod != null) {
        tempLocations.add(bsLMod.getNickName());
      }

      if (bsLocationModelList.size() > 2) {
        // Only i = 3, 6, 9, 15, 18, 21, 27 take this branch, because multiples of 4 get all
        // locations in the i % 4 loop below instead.
        if (i % 3 == 0 && i % 4 != 0) {
          BSLocationModel tempLoc = bsLocationModelList.get(1);
          tempLocations.add(tempLoc.getNickName());
        }
      }

      // Every fourth alert, starting at i = 0, lists every favourite location: the first one added
      // above, plus indexes 1 onwards.
      if (i % 4 == 0) {
        for (int j = 1; j < bsLocationModelList.size(); j++) {
          BSLocationModel tmpLoc = bsLocationModelList.get(j);
          tempLocations.add(tmpLoc.getNickName());
        }

        Logger.eLog("!", "!", context);
      }

      tempAlert.setLocationNames(tempLocations);


      tempAlert.setNoticeText("This is a test of the emergency broadcast system. We will make a nice long message here to make sure the text wraps as it should.");

      // Multiples of 3 get bti 0 and the others get i + 0.5, so i = 4 gives 4.5.
      if (i % 3 == 0) {
        tempAlert.setBti(0.0f);
      } else {
        tempAlert.setBti(0.0f + i + 0.5f);
      }


      // Appending the index keeps the 30 ids distinct, and getAlertById and updateAlertOrAdd match
      // alerts by id.
      tempAlert.setAlertId("dafsad" + i);

      fakeAlerts.add(tempAlert);
    }

    // Only the list is replaced; the deleted-id set is left as it was.
    alerts = fakeAlerts;
    save();
  }

  /**
   * Writes the list and the deleted ids through one editor, so both are stored together. A call
   * made while another save is still running returns without writing, and the flag is static, so
   * it is shared by all instances.
   */
  public void save() {
    if (saving) {
      return;
    }
    saving = true;
    try {

    Context context = ServerApi.getInstance().getContext();
    SharedPreferences sp = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();

    GsonBuilder gson = new GsonBuilder();
    // The custom serializer fixes the key names issueDate, expireDate, noticeText and type, which
    // repairBrokenJson later matches by name.
    gson.registerTypeAdapter(BSWeatherAlert.class, new AlertDataSerializer());
    gson.setPrettyPrinting();
    Gson gObj = gson.create();
    String alertsJson = gObj.toJson(this.alerts, new TypeToken<ArrayList<BSWeatherAlert>>() {
    }.getType());

    editor.putString("alerts", alertsJson);
    editor.putStringSet("deletedAlertIds", deletedAlertIds);
    // commit blocks until the write finishes and returns whether it succeeded; the result is only
    // logged.
    boolean success = editor.commit();

    Logger.eLog("", "Save (AlertStorageManager): " + (success ? "worked" : "failed"), context);
    } finally {
      // Reset in a finally block, so a save that throws does not block later saves.
      saving = false;
    }

  }


  /**
   * Rebuilds this.alerts from the raw stored text with org.json, guessing each field from the type
   * and shape of its value instead of trusting the key. Text that is not a JSON array leaves an
   * empty list, elements that are not objects are skipped, and an alert is kept only if some value
   * was taken as its id.
   */
  private void repairBrokenJson(String alertsJson) {
    this.alerts = new ArrayList<BSWeatherAlert>();

    JSONArray alertsArray = null;
    try {
      alertsArray = new JSONArray(alertsJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (alertsArray == null) {
      return;
    }


    for (int i = 0; i < alertsArray.length(); i++) {
      JSONObject alertJSON = null;
      try {
        alertJSON = (JSONObject) alertsArray.get(i);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      if (alertJSON == null) {
        continue;
      }

      BSWeatherAlert bsWeatherAlert = new BSWeatherAlert();

      Iterator<String> keys = alertJSON.keys();
      while (keys.hasNext()) {
        String key = keys.next();

        try {
          Object jsonValue = alertJSON.get(key);

          // Any boolean is taken as the read flag. Any number that org.json returns lands in bti.
          if (jsonValue instanceof Boolean) {
            bsWeatherAlert.setRead((Boolean) jsonValue);
          }

          if (jsonValue instanceof Number) {
            bsWeatherAlert.setBti(((Number) jsonValue).floatValue());
          }

          // The string tests run in a fixed order and the first match wins. For example, key
          // "type" with value "Flood Warning" fails every pattern, is longer than 3 characters and
          // becomes the title, but a "type" value of up to 3 characters becomes the code instead.
          if (jsonValue instanceof String) {
            String jsonString = (String) jsonValue;
            // Find the date string
            if (key.equalsIgnoreCase("expireDate") && (jsonString.matches("^[a-zA-Z0-9]* [0-9]*, [0-9]* [0-9]*:[0-9]*:[0-9]* [aAmMpP]*$") || jsonString.matches("^[a-zA-Z0-9]* [0-9]*, [0-9]* [0-9]*:[0-9]*:[0-9]*"))) {
              // Both date patterns accept a word, a number, a comma, a number and an h:m:s time,
              // and the first also allows trailing am/pm letters. The text is parsed with the
              // legacy Date(String) constructor, and only a key named expireDate sets the expiry;
              // the same shapes under any other key set the issue date.
              bsWeatherAlert.setExpireDate(new Date(jsonString));
            } else if (jsonString.matches("^[a-zA-Z0-9]* [0-9]*, [0-9]* [0-9]*:[0-9]*:[0-9]* [aAmMpP]*$")) {
              bsWeatherAlert.setIssueDate(new Date(jsonString));
              Logger.eLog("BSAlertTest","Found Issue Date",ApplicationContextManager.getInstance().getAppContext());
            } else if (jsonString.matches("^[a-zA-Z0-9]* [0-9]*, [0-9]* [0-9]*:[0-9]*:[0-9]*")) {
              bsWeatherAlert.setIssueDate(new Date(jsonString));
              Logger.eLog("BSAlertTest","Found Issue Date",ApplicationContextManager.getInstance().getAppContext());
            }
            // Find the alert id
            else if (jsonString.matches("^[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*$")) {
              // An id is recognised only by its shape, five alphanumeric groups joined by hyphens,
              // whatever key it is under.
              bsWeatherAlert.setAlertId(jsonString);
              Logger.eLog("BSAlertTest","Found Alert ID",ApplicationContextManager.getInstance().getAppContext());
            }
            // Find the alert code
            else if (jsonString.length() <= 3) {
              // Any remaining string of at most 3 characters, the empty string included, is taken
              // as the code.
              bsWeatherAlert.setCode(jsonString);
              Logger.eLog("BSAlertTest","Found Code",ApplicationContextManager.getInstance().getAppContext());
            }
            // Find the date
            else if (key.equalsIgnoreCase("d") || key.equalsIgnoreCase("issueDate")) {
              // This runs only for key "d" or "issueDate" whose value failed all the patterns
              // above. "yyyy" is the calendar year.
              DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);

              Date parsedDate = null;
              try {
                parsedDate = sdf.parse(jsonString);
              } catch (ParseException e) {
                e.printStackTrace();
              }

              // When parsing fails the issue date stays unset, yet the alert is still kept if it
              // has an id.
              if (parsedDate != null) {
                bsWeatherAlert.setIssueDate(parsedDate);
              }

              Logger.eLog("BSAlertTest","Setting Date Manually",ApplicationContextManager.getInstance().getAppContext());
            }
            else if (key.equalsIgnoreCase("noticeText")) {
              bsWeatherAlert.setNoticeText(jsonString);
            } else if (key.equalsIgnoreCase("type")) {
              bsWeatherAlert.setTitle(jsonString);
            }
            // Find the message
            else {
              // Any other string ends up here whatever its key, so each later such key overwrites
              // the message set by an earlier one.
              bsWeatherAlert.setMessage(jsonString);
              Logger.eLog("BSAlertTest","Found Message",ApplicationContextManager.getInstance().getAppContext());
            }
          }

          // A nested array is read as the location names, with each element cast to String.
          if (jsonValue instanceof JSONArray) {
            ArrayList<String> locationNames = new ArrayList<String>();
            JSONArray locationNamesJSON = (JSONArray) jsonValue;
            for (int j = 0; j < locationNamesJSON.length(); j++) {
              locationNames.add((String) locationNamesJSON.get(j));
            }
            bsWeatherAlert.setLocationNames(locationNames);
          }
        } catch (JSONException e) {
        }
      }

      // An alert without an id could never be matched by getAlertById or updateAlertOrAdd, so it
      // is dropped.
      if (bsWeatherAlert.getAlertId() != null && bsWeatherAlert.getAlertId().length() > 0) {
        this.alerts.add(bsWeatherAlert);
      }
    }

  }

  /**
   * Reads the stored JSON and the deleted-id set. It returns before touching the list when there
   * is no Context, and gives an empty list when nothing was stored.
   */
  public void load() {

    Context context = ServerApi.getInstance().getContext();

    if (context == null) {
      return;
    }

    SharedPreferences sp = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
    if (sp == null) {
      return;
    }

    String alertsJson = sp.getString("alerts", "");
    // SharedPreferences requires that the set it returns is not modified, so it is copied; the
    // current set is used as the default when the key is absent.
    deletedAlertIds = new HashSet<String>(sp.getStringSet("deletedAlertIds", deletedAlertIds));

    if (alertsJson.length() == 0) {
      this.alerts = new ArrayList<BSWeatherAlert>();
      return;
    }

    Logger.eLog("!!!ALERTS TEST!!",alertsJson,context);

    GsonBuilder gson = new GsonBuilder();
    // Each alert is built by BSWeatherAlert's own constructor through AlertDataDeserializer.
    gson.registerTypeAdapter(BSWeatherAlert.class, new AlertDataDeserializer());
    Gson gObj = gson.create();

    try {

      // Gson gives null for input such as "null", and this.alerts.size() below would then throw.
      this.alerts = gObj.fromJson(alertsJson, new TypeToken<ArrayList<BSWeatherAlert>>() {
      }.getType());

      // A missing issue date on any alert is treated as a sign that the Gson result cannot be
      // relied on. The whole text is then read again by repairBrokenJson, which replaces
      // this.alerts.
      if (this.alerts.size() > 0) {
        for (int i = 0; i < this.alerts.size(); i++) {
          if (this.alerts.get(i).getIssueDate() == null) {
            repairBrokenJson(alertsJson);
          }
        }
      }
    } catch (JsonSyntaxException e) {
      // Malformed text also falls back to the key-by-key repair, so the stored alerts are not all
      // lost.
      repairBrokenJson(alertsJson);
    }

  }

  public void retrieveAlerts(final CompletionHandler complete) {
    ServerApi.getInstance().retrieveAlerts(new PostCompletionHandler() {
      @Override
      public void onSuccess(JSONObject succObj) {
        JSONArray jsonNoticesArray = null;

        try {
          jsonNoticesArray = succObj.getJSONArray("notices");
        } catch (JSONException error) {
          error.printStackTrace();

          if (complete != null) {
            complete.onFailure(new Exception("Attempting to retrieve alerts, fetching notices resulted in an exception: " + error.getMessage()));
          }
          return;
        }

        if (jsonNoticesArray == null) {
          if (complete != null) {
            complete.onFailure(new Exception("Attempting to retrieve alerts, fetching notices resulted in null value"));
          }
          return;
        }

        // A notice with no object, no alert object or no id is skipped, and the rest of the array
        // is still processed.
        for (int i = 0; i < jsonNoticesArray.length(); i++) {

          JSONObject notice = null;
          try {
            notice = jsonNoticesArray.getJSONObject(i);
          } catch (JSONException error) {
            error.printStackTrace();
          }

          if (notice == null) {
            continue;
          }

          JSONObject alert = null;
          try {
            alert = notice.getJSONObject("alert");
          } catch (JSONException error) {
            error.printStackTrace();
          }

          if (alert == null) {
            continue;
          }

          String alertId = null;

          try {
            alertId = notice.getString("id");
          } catch (JSONException error) {
            error.printStackTrace();
          }

          if (alertId == null) {
            continue;
          }

          // A known id changes the stored object in place before updateAlertOrAdd; a new id starts
          // a fresh alert.
          BSWeatherAlert storedAlert = getAlertById(alertId);
          if (storedAlert == null) {
            storedAlert = new BSWeatherAlert();
            storedAlert.setAlertId(alertId);
          }

          String message = null;

          try {
            message = notice.getString("content");
          } catch (JSONException error) {
            error.printStackTrace();
          }

          if (message != null) {
            storedAlert.setMessage(message);
          }

          String code = null;

          try {
            code = alert.getString("code");
          } catch (JSONException error) {
            error.printStackTrace();
          }

          // Check to make sure our code is not one of the sgm ones
          if (code != null && (code.equalsIgnoreCase("sgmnews") || code.equalsIgnoreCase("sgmtraffic") || code.equalsIgnoreCase("sgmwx"))) {
            continue;
          }

          if (code != null) {
            storedAlert.setCode(code);
          }

          try {
            storedAlert.setTitle(alert.getString("type"));
          } catch (JSONException error) {
            error.printStackTrace();
          }

          String issueDateString = null;

          try {
            issueDateString = alert.getString("issue_time");
          } catch (JSONException error) {
            error.printStackTrace();
          }

          if (issueDateString != null) {
            // The server's time carries no zone, so " GMT" is appended for the Z field to parse. A
            // value in yyyy-MM-ddTHH:mm:ss form at 12:00:00 is therefore read as 12:00 UTC.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH);

            Date parsedDate = null;
            try {
              parsedDate = sdf.parse(issueDateString + " GMT");
            } catch (ParseException e) {
              e.printStackTrace();
            }

            if (parsedDate != null) {
              storedAlert.setIssueDate(parsedDate);
            }
          }

          String expireDateString = null;

          try {
            expireDateString = alert.getString("expire_time");
          } catch (JSONException error) {
            error.printStackTrace();
          }

          if (expireDateString != null) {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH);

            Date parsedDate = null;
            try {
              parsedDate = sdf.parse(expireDateString + " GMT");
            } catch (ParseException e) {
              e.printStackTrace();
            }

            if (parsedDate != null) {
              storedAlert.setExpireDate(parsedDate);
            }
          }

          JSONArray locationArrayJson = null;
          try {
            locationArrayJson = alert.getJSONArray("locations");
          } catch (JSONException error) {
            error.printStackTrace();
          }

          // The names are replaced on every fetch, so an alert whose notice has no locations ends
          // up with an empty list.
          ArrayList<String> locationNames = new ArrayList<String>();

          if (locationArrayJson != null) {
            for (int j = 0; j < locationArrayJson.length(); j++) {
              String locationId = null;
              try {
                locationId = locationArrayJson.getString(j);
              } catch (JSONException error) {
                error.printStackTrace();
              }

              if (locationId != null) {
                locationNames.add(locationId);
              }
            }
          }

          storedAlert.setLocationNames(locationNames);

          JSONObject templateValues = null;

          try {
            templateValues = alert.getJSONObject("template_values");
          } catch (JSONException error) {
            error.printStackTrace();
          }

          if (templateValues != null) {

            // bti falls back to 0 when template_values has no number under that key, and it is
            // written even then.
            double bti = 0;
            try {
              bti = templateValues.getDouble("bti");
            } catch (JSONException error) {
              error.printStackTrace();
            }

            storedAlert.setBti((float) bti);

            String notice_text = null;

            try {
              notice_text = templateValues.getString("notice_text");
            } catch (JSONException error) {
              error.printStackTrace();
            }

            if (notice_text != null) {
              storedAlert.setNoticeText(notice_text);
            }

            // content inside template_values is used as the notice text only when notice_text is
            // absent.
            if (notice_text == null) {
              try {
                notice_text = templateValues.getString("content");
              } catch (JSONException error) {
                error.printStackTrace();
              }

              if (notice_text != null) {
                storedAlert.setNoticeText(notice_text);
              }
            }
          }

          // Each merge saves, so one fetch of n notices writes storage up to n times.
          updateAlertOrAdd(storedAlert);
        }

        complete.onSuccess();
      }

      @Override
      public void onFailure(Throwable failureObj) {
        complete.onFailure(failureObj);
      }
    });
  }

  /**
   * Merges by id. An id on the deleted list is ignored, a stored alert with the same id is
   * replaced at its position, any other alert is appended, and then the list is saved.
   */
  public void updateAlertOrAdd(BSWeatherAlert alert) {
    String alertId = alert.getAlertId();

    if (alertId == null || alertId.isEmpty()) {
      return;
    }

    if (deletedAlertIds.contains(alertId)) {
      return;
    }

    boolean updated = false;

    for (int i = 0; i < this.alerts.size(); i++) {
      BSWeatherAlert tempAlert = this.alerts.get(i);
      String storedAlertId = tempAlert.getAlertId();

      if (storedAlertId == null) {
        continue;
      }

      if (storedAlertId.equals(alertId)) {
        // Inserting at i shifts the old entry to i + 1, where it is removed, so the new alert
        // takes its exact place in the order.
        this.alerts.add(i, alert);
        this.alerts.remove(i + 1);
        updated = true;
        break;
      }
    }

    if (!updated) {
      this.alerts.add(alert);
    }

    save();
  }

  public void deleteAlert(BSWeatherAlert alert) {
    deleteAlert(alert, true);
  }

  /**
   * The id goes into the deleted set only if it was found in the list. Passing pSave as false lets
   * deleteAlerts save once for a whole batch.
   */
  public void deleteAlert(BSWeatherAlert alert, Boolean pSave) {
    String alertId = alert.getAlertId();

    if (alertId == null || alertId.isEmpty()) {
      return;
    }

    for (int i = 0; i < this.alerts.size(); i++) {
      BSWeatherAlert tempAlert = this.alerts.get(i);
      String storedAlertId = tempAlert.getAlertId();

      if (storedAlertId == null) {
        continue;
      }

      if (storedAlertId.equals(alertId)) {
        this.alerts.remove(i);
        deletedAlertIds.add(alertId);
        break;
      }
    }

    if (pSave) {
      save();
    }
  }

  /**
   * Removes each alert without saving and then saves once for all of them.
   */
  public void deleteAlerts(List<BSWeatherAlert> alertsToDelete) {
    for (BSWeatherAlert alert : alertsToDelete) {
      deleteAlert(alert, false);
    }

    save();
  }

  /**
   * A linear search that returns the stored object itself for the first matching id, or null for a
   * null or empty id.
   */
  public BSWeatherAlert getAlertById(String alertId) {
    if (alertId == null || alertId.isEmpty()) {
      return null;
    }

    for (BSWeatherAlert alert : this.alerts) {
      if (alert.getAlertId() == null) {
        continue;
      }

      if (alert.getAlertId().equals(alertId)) {
        return alert;
      }
    }

    return null;
  }

  /**
   * Returns the stored list itself, not a copy, and the next save writes out any changes made
   * through it.
   */
  public List<BSWeatherAlert> getAlerts() {
    return this.alerts;
  }




    /*

     * Helper classes

     */

  class AlertDataSerializer implements JsonSerializer<BSWeatherAlert> {

    /**
     * Builds one object per alert with fixed keys. Dates go through the context, so Gson's date
     * handling applies, and location names go through a separate default Gson.
     */
    @Override
    public JsonElement serialize(final BSWeatherAlert wAlert, final Type type, final JsonSerializationContext context) {
      JsonObject jsonLocation = new JsonObject();
      jsonLocation.addProperty("alertId", wAlert.getAlertId());
      jsonLocation.addProperty("message", wAlert.getMessage());
      jsonLocation.addProperty("code", wAlert.getCode());
      jsonLocation.add("issueDate", context.serialize(wAlert.getIssueDate()));
      jsonLocation.add("expireDate", context.serialize(wAlert.getExpireDate()));
      jsonLocation.addProperty("bti", wAlert.getBti());
      jsonLocation.addProperty("read", wAlert.isRead());
      jsonLocation.addProperty("noticeText", wAlert.getNoticeText());
      jsonLocation.addProperty("type", wAlert.getTitle());
      jsonLocation.add("locationNames", new GsonBuilder().create().toJsonTree(wAlert.getLocationNames(), new TypeToken<List<String>>() {
      }.getType()));
      return jsonLocation;
    }
  }

  class AlertDataDeserializer implements JsonDeserializer<BSWeatherAlert> {

    @Override
    public BSWeatherAlert deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context)
            throws JsonParseException {
      // Each array element is cast to a JsonObject and handed to BSWeatherAlert's constructor,
      // which reads the fields.
      JsonObject jsonObject = (JsonObject) json;
      return new BSWeatherAlert(jsonObject, context);
    }
  }
}
