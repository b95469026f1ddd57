/*
 * Extends the weather location with per-location alert subscriptions and with the location's
 * registration on the alerts server. Subscriptions live in a map that is loaded from stored JSON
 * or replaced wholesale by retrieveSubscriptions. Server calls go through LocationUtils and report
 * back through a CompletionHandler. Each call except updateOnServer first checks that alerts are
 * both in use and active; if not, it succeeds at once without sending a request. Registration
 * state is read from the uuid: initOnServer swaps in the server's location id and then loads
 * subscriptions, while deactivateOnServer resets the uuid after the server deletes the location.
 */
package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.LocationUtils;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BSAlertsLocationModel extends BSWeatherLocationModel {
    /**
     * retrieveSubscriptions stores each entry under its alert_type_id, while the JSON constructor
     * keeps the keys exactly as they were stored.
     */
    private HashMap<String, com.sybemex.forecastsdk.models.BSSubscription> subscriptions;
    /**
     * Set while an initOnServer request is in flight, so overlapping calls do not register the
     * same location twice; the request clears it whether it succeeds or fails.
     */
    private Boolean isRegistering;
    private static transient String Key_AlertsActive = "on";
    private static transient String Key_Subscriptions = "Subscriptions";

    public BSAlertsLocationModel(BSLocationModel_v1 legacyLocation) {
        super(legacyLocation);
        this.subscriptions = new HashMap();
        this.isRegistering = Boolean.valueOf(false);
    }

    public BSAlertsLocationModel(LatLng coord, String uuid, String actualName, String nickName) {
        super(coord, uuid, actualName, nickName, (String)null);
        this.subscriptions = new HashMap();
        this.isRegistering = Boolean.valueOf(false);
    }

    /**
     * Reads the base fields first, then the two alert keys. A stored "on" of false resets the uuid
     * through setUuidToRandomDefault, the same step deactivateOnServer takes after a server
     * delete. Each Subscriptions entry is deserialized through the Gson context and kept under its
     * stored key.
     */
    public BSAlertsLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
        this.subscriptions = new HashMap();
        this.isRegistering = Boolean.valueOf(false);
        JsonElement subValues = json.get(Key_AlertsActive);
        if(subValues != null && !subValues.isJsonNull()) {
            Boolean isMonitoring = Boolean.valueOf(subValues.getAsBoolean());
            if(!isMonitoring.booleanValue()) {
                this.setUuidToRandomDefault();
            }
        }

        JsonElement subValues1 = json.get(Key_Subscriptions);
        if(subValues1 != null && !subValues1.isJsonNull()) {
            Iterator<Map.Entry<String, JsonElement>> entries = subValues1.getAsJsonObject().entrySet().iterator();

            while(entries.hasNext()) {
                Map.Entry<String, JsonElement> jsonItem = entries.next();
                String key = jsonItem.getKey();
                com.sybemex.forecastsdk.models.BSSubscription val = (com.sybemex.forecastsdk.models.BSSubscription)context.deserialize(jsonItem.getValue(), com.sybemex.forecastsdk.models.BSSubscription.class);
                this.subscriptions.put(key, val);
            }
        }

    }

    public BSAlertsLocationModel(final double latitude, final double longitude) {
        this(latitude, longitude, null, null);
    }

    public BSAlertsLocationModel(final double latitude, final double longitude, final String uuid, final String name) {
        this(new LatLng(latitude, longitude), uuid, name, name);
    }

    /**
     * Every alerts location counts as a favorite.
     */
    public Boolean isFavoriteLocation() {
        return Boolean.valueOf(true);
    }

    /**
     * Returns a new list of the map's values, so adding or removing list items leaves the map
     * unchanged; the subscription objects themselves are shared.
     */
    public List<com.sybemex.forecastsdk.models.BSSubscription> getSubscriptions() {
        return new ArrayList(this.subscriptions.values());
    }

    /**
     * Returns the live map, not a copy, so any change the caller makes changes this model.
     */
    public HashMap<String, com.sybemex.forecastsdk.models.BSSubscription> getSubscriptionMap() {
        return this.subscriptions;
    }

    public void setSubscriptionMap(HashMap<String, com.sybemex.forecastsdk.models.BSSubscription> subMap) {
        this.subscriptions = subMap;
    }

    /**
     * A uuid beginning with five X characters counts as not registered; any other uuid is taken as
     * a server-assigned id.
     */
    public Boolean isRegisteredOnServer() {
        return Boolean.valueOf(!this.getUuid().startsWith("XXXXX"));
    }

    /**
     * Builds the body of a subscription update: one map per subscription, with alert_type_id set
     * to its uuid and is_subscribed set to its flag. The order follows HashMap iteration, which is
     * not fixed.
     */
    public ArrayList<HashMap<String, Object>> getSubscriptionListForServer() {
        ArrayList subList = new ArrayList();
        Iterator<com.sybemex.forecastsdk.models.BSSubscription> subIterator = this.subscriptions.values().iterator();

        while(subIterator.hasNext()) {
            com.sybemex.forecastsdk.models.BSSubscription sub = subIterator.next();
            HashMap subx = new HashMap();
            subx.put("alert_type_id", sub.getUuid());
            subx.put("is_subscribed", Boolean.valueOf(sub.isSubscribed()));
            subList.add(subx);
        }

        return subList;
    }

    /**
     * Looks up by map key, which is the alert_type_id when the map came from
     * retrieveSubscriptions.
     */
    public com.sybemex.forecastsdk.models.BSSubscription getSubscriptionForCode(String alertCode) {
        return this.subscriptions.get(alertCode);
    }

    /**
     * An unknown code reads as not subscribed.
     */
    public Boolean isSubscribedForCode(String alertCode) {
        com.sybemex.forecastsdk.models.BSSubscription sub = this.getSubscriptionForCode(alertCode);
        return sub != null?sub.isSubscribed():Boolean.valueOf(false);
    }

    /**
     * Does nothing for an unknown code and creates no subscription; the change stays local until
     * updateSubscriptionsOnServer sends it.
     */
    public void setSubscribedForCode(Boolean subscribed, String alertCode) {
        com.sybemex.forecastsdk.models.BSSubscription sub = this.getSubscriptionForCode(alertCode);
        if(sub != null) {
            sub.setSubscribed(subscribed);
        }

    }

    /**
     * Sends the current subscription flags built by getSubscriptionListForServer; with alerts off
     * the handler succeeds without any request.
     */
    public void updateSubscriptionsOnServer(final CompletionHandler complete) {
        if((!BaronForecast.getInstance().isUsingAlerts())
                ||  (!BaronForecast.getInstance().isBaronAlertsActive()) ) {
            complete.onSuccess();
        } else {
            LocationUtils.updateSubscriptionsOnServer((BSLocationModel) this, new PostCompletionHandler() {
                public void onSuccess(JSONObject response) {
                    complete.onSuccess();
                }

                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        }
    }

    public void retrieveSubscriptions(final CompletionHandler complete) {
        if((!BaronForecast.getInstance().isUsingAlerts())
                ||  (!BaronForecast.getInstance().isBaronAlertsActive()) ) {
            complete.onSuccess();
        } else {
            LocationUtils.fetchSubscriptionsFromServer(this, new PostCompletionHandler() {
                public void onSuccess(JSONObject response) {
                    // The old map is cleared before parsing. If a field is missing part-way,
                    // getString throws, the map keeps only the entries read so far, and onFailure
                    // is called.
                    BSAlertsLocationModel.this.subscriptions.clear();

                    try {
                        JSONObject profile = response.getJSONObject("subscription_profile");
                        JSONArray subs = profile.getJSONArray("subscriptions");

                        for(int i = 0; i < subs.length(); ++i) {
                            JSONObject sub = subs.getJSONObject(i);
                            com.sybemex.forecastsdk.models.BSSubscription newSub = new com.sybemex.forecastsdk.models.BSSubscription();
                            newSub.setCode(sub.getString("alert_type_xid"));
                            newSub.setAlertTitle(sub.getString("description"));
                            newSub.setDescription(sub.getString("long_description"));
                            newSub.setCategory(sub.getString("category"));
                            newSub.setUuid(sub.getString("alert_type_id"));
                            newSub.setSubscribed(sub.getBoolean("is_subscribed"));
                            // Keyed by alert_type_id, the same id that
                            // getSubscriptionListForServer sends back to the server.
                            BSAlertsLocationModel.this.subscriptions.put(newSub.getUuid(), newSub);
                        }

                        complete.onSuccess();
                    } catch (Exception e) {
                        complete.onFailure(e);
                    }

                }

                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        }
    }

    /**
     * Guards in order: alerts off, already registered, or a registration already running all
     * succeed at once. In the last case the handler does not wait for the running request to
     * finish.
     */
    public void initOnServer(final CompletionHandler complete) {
        if((!BaronForecast.getInstance().isUsingAlerts())
                ||  (!BaronForecast.getInstance().isBaronAlertsActive()) ) {
            complete.onSuccess();
        } else if(this.isRegisteredOnServer().booleanValue()) {
            complete.onSuccess();
        } else if(this.isRegistering.booleanValue()) {
            complete.onSuccess();
        } else {
            // Kept so the active location can be moved from the old uuid to the new one after the
            // server answers.
            final String olduuid = this.getUuid();
            this.isRegistering = Boolean.valueOf(true);
            final BSAlertsLocationModel thisLoc = this;
            LocationUtils.initOnServer(this, new PostCompletionHandler() {
                public void onSuccess(JSONObject response) {
                    // Cleared before the response is parsed, so a failure here still allows a
                    // later retry. The flag is also cleared when the request itself fails.
                    BSAlertsLocationModel.this.isRegistering = Boolean.valueOf(false);

                    try {
                        JSONArray cresponse = response.getJSONArray("locations");
                        // The reply must hold exactly one location; zero or several fail without
                        // changing the uuid.
                        if(cresponse.length() != 1) {
                            complete.onFailure(new Error("Server returned bad data while initializing location."));
                            return;
                        }

                        JSONObject cloc = cresponse.getJSONObject(0);
                        thisLoc.setUuid(cloc.getString("location_id"));
                        String selLocUuid = BSActiveLocationManager.getInstance().getActiveLocationId();
                        // The active location follows this one to its new id if it was the active
                        // one or if none was chosen; e.g. an active id equal to olduuid becomes
                        // the server's location_id.
                        if(selLocUuid == null || selLocUuid.equals(olduuid)) {
                            BSActiveLocationManager.getInstance().setActiveLocationId(thisLoc.getUuid());
                        }

                        // Subscriptions are fetched under the new uuid, and the model is saved
                        // whether or not that fetch succeeds, so the new id is kept either way.
                        thisLoc.retrieveSubscriptions(new CompletionHandler() {
                            public void onSuccess() {
                                thisLoc.save();
                                complete.onSuccess();
                            }

                            public void onFailure(Throwable e) {
                                thisLoc.save();
                                complete.onFailure(e);
                            }
                        });
                    } catch (Exception e) {
                        complete.onFailure(e);
                    }

                }

                public void onFailure(Throwable e) {
                    BSAlertsLocationModel.this.isRegistering = Boolean.valueOf(false);
                    complete.onFailure(e);
                }
            });
        }
    }

    /**
     * Only a registered location is removed from the server; otherwise, or with alerts off, the
     * handler succeeds at once.
     */
    public void deactivateOnServer(final boolean saveOnComplete, final CompletionHandler complete) {
        if((!BaronForecast.getInstance().isUsingAlerts())
                ||  (!BaronForecast.getInstance().isBaronAlertsActive()) ) {
            complete.onSuccess();
        } else if(!this.isRegisteredOnServer().booleanValue()) {
            complete.onSuccess();
        } else {
            final BSAlertsLocationModel thisLoc = this;
            LocationUtils.deleteLocationFromServer(this, new PostCompletionHandler() {
                public void onSuccess(JSONObject response) {
                    // The server id is dropped locally once the delete succeeds; when
                    // saveOnComplete is false, persisting that change is left to the caller.
                    thisLoc.setUuidToRandomDefault();
                    if(saveOnComplete) {
                        thisLoc.save();
                    }

                    complete.onSuccess();
                }

                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        }
    }

    /**
     * Unlike the other server calls, this one has no alerts check and always sends the request.
     */
    public void updateOnServer(final CompletionHandler complete) {
        LocationUtils.updateLocationOnServer(this, new PostCompletionHandler() {
            public void onSuccess(JSONObject response) {
                complete.onSuccess();
            }

            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }
}
