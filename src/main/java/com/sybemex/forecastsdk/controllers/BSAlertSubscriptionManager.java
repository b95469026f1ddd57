/*
 * Holds the catalogue of alert subscription types in a map keyed by each type's uuid and stores it
 * as JSON in the private preferences file BaronSubscriptions. The constructor reads nothing, so
 * load must be called to bring back the stored map. loadSubscriptionsFromServer replaces the map
 * with the server's alert types and saves it. getSubscriptions hands out copies, while the
 * single-item lookups return the stored objects.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BSAlertSubscriptionManager {
  /**
   * volatile makes the double-checked creation in getInstance hand other threads a fully built
   * instance.
   */
  private volatile static BSAlertSubscriptionManager instance;
  private Map<String, BSSubscription> subscriptions = new HashMap<>();

  private Boolean saving = false;
  private Boolean loading = false;
  private Date lastUpdateDate;

  public static BSAlertSubscriptionManager getInstance() {

    if (instance == null) {
      synchronized (BSAlertSubscriptionManager.class) {
        if (instance == null) {
          instance = new BSAlertSubscriptionManager();
        }
      }
    }
    return instance;
  }

  private BSAlertSubscriptionManager() {
  }

  public void save() {
    // The flag makes a save that starts while another one is running return at once; apply then
    // writes in the background and reports no result.
    if (this.saving) {
      return;
    }
    this.saving = true;
    try {
      Logger.dLog("SubMgr SAVING", "Starting Save", ApplicationContextManager.getInstance().getAppContext());
      GsonBuilder gsonBuilder = new GsonBuilder();
      // Null fields are written as explicit nulls instead of being left out.
      gsonBuilder.serializeNulls();
      Type typeBSSubscription = new TypeToken<HashMap<String, BSSubscription>>() {
      }.getType();
      String bsSubMgrJSON = gsonBuilder.create().toJson(subscriptions, typeBSSubscription);
      SharedPreferences prefs = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("BaronSubscriptions", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("subscriptions", bsSubMgrJSON);
      editor.apply();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The flag is reset after the catch, so a failed save does not block later ones.
    this.saving = false;
  }

  public void load() {
    if (loading) {
      return;
    }

    Context context = ApplicationContextManager.getInstance().getAppContext();

    if (context == null) {
      return;
    }
    this.loading = true;
    try {
      Logger.dLog("LOADING", "Begin Loading", ApplicationContextManager.getInstance().getAppContext());
      final SharedPreferences prefs = context.getSharedPreferences("BaronSubscriptions", Context.MODE_PRIVATE);
      String bsAlertsJSON = prefs.getString("subscriptions", null);
      // With nothing stored, the current map is kept; a stored literal null parses to null and is
      // replaced by an empty map.
      if (bsAlertsJSON != null) {
        Type typeBSSubscription = new TypeToken<HashMap<String, BSSubscription>>() {
        }.getType();
        subscriptions = new GsonBuilder().create().fromJson(bsAlertsJSON, typeBSSubscription);
        if (subscriptions == null) {
          subscriptions = new HashMap<>();
        }
        Logger.dLog("LOADING", "Done Loading", ApplicationContextManager.getInstance().getAppContext());
      }
    } catch (Exception e) {
      // A parse failure is only logged, and subscriptions keeps whatever it held before.
      Logger.dLog("LOADING EXCEPTION", "Done Loading - " + e.toString(), ApplicationContextManager.getInstance().getAppContext());
    }
    this.loading = false;
  }

  public void loadSubscriptionsFromServer(final CompletionHandler complete) {
    ServerApi.getInstance().getSubscriptionTypes(new PostCompletionHandler() {
      @Override
      public void onSuccess(JSONObject succObj) {
        try {
          // A new map is built while parsing. If any entry lacks a field, the current map is kept
          // and is not saved, and onFailure is called.
          Map<String, BSSubscription> loaded = new HashMap<>();
          JSONArray jsonSubscriptionsArray = succObj.getJSONArray("alert_types");
          for (int i = 0; i < jsonSubscriptionsArray.length(); i++) {
            JSONObject sub = jsonSubscriptionsArray.getJSONObject(i);
            BSSubscription subscription = new BSSubscription();
            subscription.setCode(sub.getString("alert_type_xid"));
            subscription.setAlertTitle(sub.getString("description"));
            subscription.setDescription(sub.getString("long_description"));
            subscription.setCategory(sub.getString("category"));
            subscription.setUuid(sub.getString("alert_type_id"));
            // Every type starts subscribed; a user's choices are kept per location, not here.
            subscription.setSubscribed(true);
            // The key is alert_type_id, so a repeated id keeps the last entry.
            loaded.put(subscription.getUuid(), subscription);
          }
          subscriptions = loaded;
          save();
          complete.onSuccess();
        } catch (Exception e) {
          complete.onFailure(e);
        }
      }

      @Override
      public void onFailure(Throwable failureObj) {
        complete.onFailure(failureObj);
      }
    });
  }

  public int countSubscriptions() {
    return subscriptions.size();
  }

  public List<BSSubscription> getSubscriptions() {
    List<BSSubscription> tmpList = new ArrayList<>();
    Set<String> keys = subscriptions.keySet();
    for (String key : keys) {
      // Clones are returned so callers cannot change the stored entries; the order follows the
      // HashMap and is not fixed.
      tmpList.add(subscriptions.get(key).clone());
    }
    return tmpList;
  }

  public BSSubscription getSubscriptionForCode(String code) {
    Set<String> keys = subscriptions.keySet();
    for (String key : keys) {
      BSSubscription sub = subscriptions.get(key);
      // Returns the stored object itself for the first type whose code is equal, or null. With
      // duplicate codes, which one matches depends on HashMap order.
      if (sub.getCode().equals(code)) {
        return sub;
      }
    }
    return null;
  }

  public BSSubscription getSubscriptionForUUID(String uuid) {
    // A direct map lookup that gives null when the uuid is unknown.
    return subscriptions.get(uuid);
  }
}
