/*
 * Keeps the client state for a push-alerts subscription (device push token, subscription id, app
 * key, provisioned access key and its HMAC secret) and sends the signed HTTP calls to the alerts
 * and geocode endpoints through one Volley queue. One lazily created instance holds this state.
 * save writes it as JSON to SharedPreferences, and load reads it back through ServerApiData. Most
 * calls build a URL from secureAlertsUrl, the access key and a getFullSig query, send it with
 * runRequest, and hand the parsed reply to evaluateKeys, which may renew keys or re-register and
 * then rerun the same call. Keys must be provisioned before register, and register must set
 * subscriptionId before the subscriber calls, which otherwise fail at once (ping just returns).
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.interfaces.AccessKeysCompletionHandler;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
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

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerApi {
	private static final String kLogTag = "BSCombo! ServerApi";

    /**
     * The one instance handed out by getInstance. save serializes this field rather than this, and
     * load applies stored data to it, so both act on the shared instance whichever object they are
     * called on.
     */
    private static ServerApi sharedNotificationManger;

	/**
	 * HMAC-SHA1 keyed with sharedAccessKeySecret, used by getFullSig and getLocationsSig. It stays
	 * null until setSharedAccessKeySecret or updateAccessKeys sets it. A signing attempt before
	 * then throws inside the URL-building try blocks, which report it through onFailure.
	 * Mac.doFinal resets the instance after each use, so the one object can sign request after
	 * request.
	 */
	private Mac mac = null;
	private String deviceToken;
    private String subscriptionId;
    private String appKey;
    /**
     * Boxed Boolean. registerAndActivate unboxes it in an if, so setAlertsActive must not be given
     * null.
     */
    private Boolean alertsActive = false;
    /**
     * The {appkey} placeholder is replaced with appKey when keys are provisioned.
     */
    private String authUrl = "https://api.velocityweather.com/v1/{appkey}/sharedkey";
    /**
     * Ends in a slash. Subscriber calls append the access key, another slash and the endpoint
     * path, which is the same path passed to getFullSig.
     */
    private String secureAlertsUrl = "https://alerts-v2.velocityweather.com/v2/";
	private String sharedSecret;
	private String sharedAccessKey;     // used in the url for all communication with server
	private String sharedAccessKeySecret;   // used in the signature for all communication with server
	/**
	 * Passed on to SDKConfiguration once both halves are non-null; usingVelocity checks the same
	 * pair.
	 */
	private String velocityPublicKey;
	private String velocityPrivateKey;
	/**
	 * Only loadData sets this. The deserializing constructor always replaces the stored value with
	 * the device's current language before loadData copies it.
	 */
	private String languageCode;
	private RequestQueue requestQueue;


	/**
	 * Static and random, so it is the same for the whole process, differs after every restart and
	 * is never saved. provisionAccessKeys sends it as the "context" value.
	 */
	private static final String uuid = UUID.randomUUID().toString().replaceAll("-", "");
	private String appId() {
		return uuid;
	}

	private static final String TAG = "Server";

    /**
     * Creates the instance on the first call. ApplicationContextManager must already hold the app
     * context by then, because the constructor builds the request queue from it.
     */
    public static ServerApi getInstance() {
        if (sharedNotificationManger == null) {
            sharedNotificationManger = new ServerApi();
        }
        return sharedNotificationManger;
    }

    /**
     * The single Volley queue that every runRequest call adds to.
     */
    private ServerApi() {
	    requestQueue = Volley.newRequestQueue(ApplicationContextManager.getInstance().getAppContext());
    }

    public void setSubscriptionId(String value) {
        subscriptionId = value;
    }

    public void setAppKey(String value) {
        appKey = value;
    }

    public void setAlertsActive(Boolean value) {
        alertsActive = value;
    }

    /**
     * Stores the token, then pushes it to the subscriber. Only a successful push sets the
     * "firebase_token" flag and saves state. If the push fails (for example, no subscriptionId
     * yet), the flag stays unset and generateDeviceToken will fetch and send a token again later.
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        final SharedPreferences sp = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        updateNewDeviceToken(this.deviceToken, new CompletionHandler() {
            @Override
            public void onSuccess() {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("firebase_token", true);
                editor.apply();
                
                ServerApi.this.save();
            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    public void setSharedSecret(String value) {
        sharedSecret = value;
    }
    /**
     * Does not touch mac. A new key only signs correctly after setSharedAccessKeySecret has
     * installed the matching secret.
     */
    public void setSharedAccessKey(String value) { sharedAccessKey= value; }

	/**
	 * SDKConfiguration is only updated once both keys are set, so the two single setters can be
	 * called in either order.
	 */
	public void setVelocityPublicKey(String value) {
		velocityPublicKey = value;
		if (velocityPublicKey != null && velocityPrivateKey != null) {
			SDKConfiguration.setSharedAccessKeyAndSecret(velocityPublicKey, velocityPrivateKey);
		}
	}

	public void setVelocityPrivateKey(String value) {
		velocityPrivateKey = value;
		if (velocityPublicKey != null && velocityPrivateKey != null) {
			SDKConfiguration.setSharedAccessKeyAndSecret(velocityPublicKey, velocityPrivateKey);
		}
	}

	/**
	 * Unlike the single setters, this pushes to SDKConfiguration even when either key is null.
	 */
	public void setVelocityKeys(String publicKey, String privateKey) {
		velocityPublicKey = publicKey;
		velocityPrivateKey = privateKey;
		SDKConfiguration.setSharedAccessKeyAndSecret(publicKey, privateKey);
	}

    /**
     * Rebuilds the signing mac from the new secret. With a null or empty secret initMac throws;
     * the error is only printed and the previous mac is kept.
     */
    public void setSharedAccessKeySecret(String value) {
        sharedAccessKeySecret = value;
	    Logger.iLog("BSCombo!", "ServerApi setSharedAccessKeySecret with key: " + (value != null ? "[set]" : "null"), getContext());
        try {
            mac = initMac(sharedAccessKeySecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Completes at once when a token is already held and the "firebase_token" flag says the server
	 * has it. Otherwise it fetches a Firebase token, saves it, sends it with updateNewDeviceToken
	 * and then sets the flag. For example, a token restored by load with the flag still false goes
	 * through the whole fetch-and-send path.
	 */
	public void generateDeviceToken(final CompletionHandler complete) {
		final Boolean noToken = deviceToken == null;
		final SharedPreferences sp = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
		Boolean check = sp.getBoolean("firebase_token", false);
		
		if(noToken || !check) {
			getFMToken(new CompletionHandler() {
				@Override
				public void onSuccess() {
					// Saves before the server update, so the newly fetched token persists even
					// when sending it fails.
					ServerApi.this.save();
					
					updateNewDeviceToken(ServerApi.this.deviceToken, new CompletionHandler() {
						@Override
						public void onSuccess() {
							// The flag is written once the server has the token, so a failed
							// update is retried on the next call.
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("firebase_token", true);
							editor.apply();
							complete.onSuccess();
						}

						@Override
						public void onFailure(Throwable error) {
							complete.onFailure(error);
						}


					});
				}

				@Override
				public void onFailure(Throwable error) {
					complete.onFailure(error);
				}
			});
		}
		else {
			complete.onSuccess();
		}
	}


    public String getSubscriptionId() {
        return subscriptionId;
    }
    public Boolean hasSharedAccessKey() {
        return sharedAccessKey != null;
    }
    public Boolean hasSharedSecret() {
        return sharedSecret != null;
    }
    public Boolean hasSharedAccessKeySecret() {
        return sharedAccessKeySecret != null;
    }
    public Boolean hasSubscriptionId() {
        return subscriptionId != null;
    }
    public Boolean hasDeviceToken() {
        return deviceToken != null;
    }
	/**
	 * usingVelocity needs both keys. usingAlerts depends on sharedSecret, which
	 * provisionAccessKeys sends to obtain access keys.
	 */
	public Boolean usingVelocity() { return velocityPublicKey != null && velocityPrivateKey != null; }
    public Boolean usingAlerts() { return sharedSecret != null; }
	public Boolean isAlertsActive() { return alertsActive;  }
    /**
     * Registration is judged by subscriptionId alone, whatever the access key or active state.
     */
    public Boolean isRegistered() {
        return hasSubscriptionId();
    }

	/**
	 * Every log call and SharedPreferences lookup here goes through the application context held
	 * by ApplicationContextManager.
	 */
	public Context getContext() {
		return ApplicationContextManager.getInstance().getAppContext();
	}
    public String getDeviceToken() {
        return deviceToken;
    }
    public String getAppKey() { return appKey; }
	public String getLanguageCode() { return languageCode; }


	//region Save and Load
    public void save() {
        // Every read and write of persisted state here uses the same preferences file name, next
        // to the "firebase_token" flag.
        SharedPreferences prefs = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The custom serializer fixes the JSON property names, which ServerApiData's deserializing
        // constructor reads first.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(ServerApiData.class, new ServerApiDataSerializer())
                .setPrettyPrinting()
                .create();
        String jsonData = gson.toJson(new ServerApiData(sharedNotificationManger));

        editor.putString("server_api", jsonData);
        // commit writes synchronously and returns whether the write succeeded, which is logged;
        // apply would give no result.
        final boolean success = editor.commit();
        Logger.iLog("ServerApi", "Save (ServerApi): " + (success ? "worked" : "failed"), getContext());
    }

    public void load() {
        SharedPreferences prefs = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        // The default is an empty string, for which Gson's fromJson returns null, so a first run
        // takes the "First run?" branch instead of throwing.
        String jsonData = prefs.getString("server_api", "");
	    Logger.iLog("BSCombo!", "Starting ServerApi load", getContext());
        ServerApiData data = null;
        try {
            final GsonBuilder gsonBuilder = new GsonBuilder();
            // The deserializer is given this instance so ServerApiData can consult its
            // languageCode while being built.
            gsonBuilder.registerTypeAdapter(ServerApiData.class, new ServerApi.ServerApiDataDeserializer(this));
            final Gson gson = gsonBuilder.create();
            data = gson.fromJson(jsonData, new TypeToken<ServerApiData>() {}.getType());
        } catch (JsonSyntaxException e) {
	        Logger.iLog(kLogTag, "ServerApi failed to load. JsonSyntaxException: " + e.getMessage(), getContext());
            e.printStackTrace();
            return;
        } catch (JsonParseException e) {
	        Logger.iLog(kLogTag, "ServerApi failed to load. JsonParseException: " + e.getMessage(), getContext());
            e.printStackTrace();
            return;
        }

        if (data != null) {
	        Logger.iLog(kLogTag, "ServerApi data fetched, attempting data load", getContext());
            // Applies the stored values through the setters, which also rebuild mac and push keys
            // to SDKConfiguration.
            data.loadData(sharedNotificationManger);
        } else {
	        Logger.iLog(kLogTag, "NotificationManager failed to load. First run?", getContext());
        }
    }
	//endregion

	// region Interface Functions

	//--- Generate a Fire Messaging Token
	private void getFMToken(final CompletionHandler complete) {
		// Asynchronous: the handler runs when Firebase's instance-id task finishes. A failed task
		// passes its exception to onFailure.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					complete.onFailure(task.getException());
					return;
				}
				// If reading the token throws, it is only logged and onSuccess still runs with
				// deviceToken unchanged.
				try {
					deviceToken = task.getResult().getToken();
				} catch (Exception e) {
					Logger.eLog(kLogTag, "getFMToken produced an exception: " + e.getLocalizedMessage(), getContext());
				}
				complete.onSuccess();
			}
		});
	}



	/**
	 * Posts a one-element "locations" array built by locationHashMap to the subscriber's locations
	 * collection and returns the parsed reply.
	 */
	public void initLocation(final BSAlertsLocationModel location, final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to initialize current location with server but to empty subscription id."));
            return;
        }

		String url;
		try {
            // The signed path excludes the host and the /v2/<key>/ prefix, which getFullSig adds
            // itself. For subscription id "abc" the path is "subscriber/abc/locations" and the
            // signed text is "GET\n/v2/<key>/subscriber/abc/locations\nts=<seconds>". The first
            // line is GET even though this request is a POST.
            url = String.format("%1$ssubscriber/%2$s/locations?%3$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId + "/locations", ""));
		} catch (Exception exception) {
			complete.onFailure(new Exception("Failure to initialize current location with server.", exception));
			return;
		}

		HashMap<String, Object> params = new HashMap<>();
		ArrayList<Object> locations = new ArrayList<>();
		locations.add(locationHashMap(location));
        params.put("locations", locations);

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Error("NotificationManager: Initialize location returned NULL result."));
                    return;
                }

				JSONObject data = null;
                try {
                    data = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Error("NotificationManager: Initialize location conversion to json threw exception: " + e.getLocalizedMessage()));
                    return;
                }

                evaluateKeys(data, "init location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        // After keys were renewed or the subscriber re-registered, reruns the
                        // whole call, so the URL is signed again with the new key.
                        initLocation(location, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }
                });
			}
		};
		runRequest(RequestMethodType.POST, url, params, listener);
	}

	//region  Lifecycle

     public void register(final CompletionHandler complete) {
         // Uses the stored token, which is null when none has been fetched; it is then sent as the
         // delivery_token value.
         register(getDeviceToken(), complete);
     }

	//--- Register with a Device Token
	void register(final String deviceToken, final CompletionHandler complete) {
		Logger.iLog(TAG, "-- Registration", getContext());
		if (sharedAccessKey == null) {
			//-- No Keys, create keys and try again
			Logger.iLog(TAG, "-- Provision Keys", getContext());
			provisionAccessKeys(new CompletionHandler() {
				@Override
				public void onSuccess() {
					Logger.iLog(TAG, "Provision Keys: Success", getContext());
					register(deviceToken, new CompletionHandler() {
						@Override
						public void onSuccess() {
							Logger.iLog(TAG, "Registration: Success", getContext());
							complete.onSuccess();
						}

						@Override
						public void onFailure(Throwable error) {
							Logger.iLog(TAG, "Registration: Failed: " + error.getMessage(), getContext());
                            complete.onFailure(new Exception("Register resulted in an error: " + error.getMessage(), error));
						}
					});
				}

				@Override
				public void onFailure(Throwable error) {
					Logger.iLog(TAG, "Provision Keys: Failed: " + error.getMessage(), getContext());
                    complete.onFailure(new Exception("Provision Keys resulted in an error: " + error.getMessage(), error));
				}

			});
			return;
		}

		String url;
		try {
            // The trailing slash in "subscriber/" appears in both the URL and the signed path,
            // keeping the two identical.
            url = String.format("%1$ssubscriber/?%2$s", secureAlertsUrl + sharedAccessKey + "/", getFullSig("subscriber/", ""));
		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

        // Read from the device on each registration and left out of the body when null.
        final String languageCode = Util.getLanguageCodeFromDevice();

        HashMap<String, Object> params = new HashMap<>();
        params.put("delivery_token", deviceToken);
        params.put("delivery_type", "GCM");
        params.put("application_appkey", appKey);
        // Sends the device's ANDROID_ID from the system settings as device_id.
        params.put("device_id", Settings.Secure.getString(ApplicationContextManager.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        // Registers with an empty location list; the reply's own locations are matched to
        // favourites below.
        params.put("locations", new ArrayList<>());
        if (languageCode != null) {
            params.put("language_code", languageCode);
        }

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempt to register resulted in null result from server."));
                    return;
                }

                JSONObject data = null;
                try {
                    data = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempt to register, converting result from server resulted in exception: " + e.getMessage()));
                    return;
                }

                evaluateKeys(data, "register", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        register(deviceToken, complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        JSONObject subscription = null;
                        try {
                            subscription = data.getJSONObject("subscriber");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in exception with subscription hash.", e));
                            return;
                        }
                        if (subscription == null) {
                            complete.onFailure(new Exception("Attempt to register resulted in null subscription hash."));
                            return;
                        }

                        try {
                            // The subscriber_id from the reply becomes subscriptionId, which every
                            // later subscriber call needs.
                            subscriptionId = (String) subscription.get("subscriber_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in null subscriber id."));
                            return;
                        }

                        JSONArray locations = null;
                        try {
                            locations = subscription.getJSONArray("locations");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in null locations."));
                            return;
                        }
                        if (locations != null) {
                            // Each returned location is matched to a favourite by its label, and
                            // the match takes the server's location_id as its uuid, which update,
                            // delete and subscription calls then use. Entries that fail to parse
                            // are skipped. A missing label passes null to getLocationForName.
                            for (int i = 0; i < locations.length(); i += 1) {
                                JSONObject location;
                                try {
                                    location = locations.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                String label = null;
                                try {
                                    label = (String) location.get("label");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                BSAlertsLocationModel match = BSFavLocManager.getInstance().getLocationForName(label);
                                if (match != null) {
                                    try {
                                        match.setUuid((String) location.get("location_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Both the favourites (with their new uuids) and this state (with the new
                        // subscriptionId) are saved before success is reported.
                        BSFavLocManager.getInstance().save();
                        ServerApi.getInstance().save();

                        complete.onSuccess();
                    }
                });
			}
		};
		runRequest(RequestMethodType.POST, url, params, listener);
	}

    /**
     * Asks the auth endpoint for a new key and secret, sending sharedSecret and appId. This
     * request carries no signature, since no key exists yet.
     */
    void provisionAccessKeys(final CompletionHandler complete) {
        String url;
        try {
            // String.replace throws NullPointerException when appKey is null, and that lands in
            // this catch.
            url = authUrl.replace("{appkey}", appKey);
        } catch (java.lang.Exception ex) {
            complete.onFailure(new Exception("Attempting to provision keys - application key has an issue: " + ex.getMessage()));
            return;
        }

	    HashMap<String, Object> params = new HashMap<>();
	    params.put("open_shared_key_secret", sharedSecret);
	    params.put("context", appId());

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Provisioning Keys resulted in null result from server."));
                    return;
                }

                JSONObject data = null;
                try {
                    data = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Provisioning Keys server result, conversion to json generated exception: " + e.getMessage()));
                    return;
                }

                String key = null;
                try {
                    // A reply missing "key" or "secret" fails before any state changes, so a
                    // half-provisioned pair is never stored.
                    key = (String) data.get("key");
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Provisioning Keys server result, fetching key generated exception: " + e.getMessage()));
                    return;
                }
                String secret = null;
                try {
                    secret = (String) data.get("secret");
                } catch (JSONException e) {
                    complete.onFailure(new Exception("Provisioning Keys server result, fetching secret generated exception: " + e.getMessage()));
                    return;
                }

                try {
                    // Key first, then secret; the secret setter is what rebuilds mac, so after
                    // both calls signing uses the new pair.
                    ServerApi.getInstance().setSharedAccessKey(key);
                    ServerApi.getInstance().setSharedAccessKeySecret(secret);
                } catch (Exception e) {
                    complete.onFailure(new Exception("Provisioning Keys server result, setting shared access keys generated exception: " + e.getMessage()));
                }

                // Saved so the new keys survive a restart and register can skip provisioning next
                // time.
                ServerApi.getInstance().save();

                complete.onSuccess();
            }
        };
        runRequest(RequestMethodType.POST, url, params, listener);
    }


    /**
     * Chains provision, register, activate and then re-sends every favourite location. Clearing
     * the key first means that if provisioning fails, the next register or registerAndActivate
     * also starts by provisioning.
     */
    void reRegisterForAlerts(final String deviceToken, final CompletionHandler complete) {
        sharedAccessKey = null;
        provisionAccessKeys(new CompletionHandler() {
            @Override
            public void onSuccess() {
                register(deviceToken, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        activate(new PostCompletionHandler() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                // Favourites come from the manager as BSLocationModel;
                                // reinstallAllLocations casts each one to BSAlertsLocationModel.
                                List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
                                if (locations.size() > 0) {
                                    ServerApi.getInstance().reinstallAllLocations(locations, complete);
                                } else {
                                    complete.onSuccess();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                complete.onFailure(error);
                            }

                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    /**
     * Works on a copy: each step removes the head and recurses from the head's initOnServer
     * callback, so locations are sent one at a time in order and the first failure ends the chain.
     * For [A,B,C]: A is sent, then [B,C], then [C], then the empty list reports success.
     */
    void reinstallAllLocations(List<BSLocationModel> locations, final CompletionHandler complete) {
        final List<BSLocationModel> remaining = new ArrayList<>(locations);
        if (remaining.size() == 0) {
            complete.onSuccess();
            return;
        }

        // Every element must be a BSAlertsLocationModel, or this cast throws.
        BSAlertsLocationModel location = (BSAlertsLocationModel)remaining.get(0);
        remaining.remove(0);
        location.initOnServer(new CompletionHandler() {
            @Override
            public void onSuccess() {
                ServerApi.getInstance().reinstallAllLocations(remaining, complete);
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }


    /**
     * Makes the same provisioning request but hands the new key and secret to the caller instead
     * of installing them. The current key therefore keeps signing until updateAccessKeys has moved
     * the subscriber to the new pair. A field missing from the reply arrives as null.
     */
    private void provisionAccessKeysWithoutSetting(final AccessKeysCompletionHandler complete) {
        String url = authUrl.replace("{appkey}", appKey);

        HashMap<String, Object> params = new HashMap<>();
        params.put("open_shared_key_secret", sharedSecret);
        params.put("context", appId());

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
				JSONObject data = null;

                if (result == null) {
	                Logger.iLog(kLogTag, "Provisioning keys failed due to null result", getContext());
                    complete.onFailure(new Exception("Provisioning keys failed due to null result"));
                    return;
                }

				// A body that does not parse leaves data null and falls into the failure branch
				// below.
				try {
					data = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (data != null) {
					String key = null;
					try {
						key = (String) data.get("key");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String secret = null;
					try {
						secret = (String) data.get("secret");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					complete.onSuccess(key, secret);
				} else {
					Logger.iLog(kLogTag, "Provisioning Keys failed due to null json in result", getContext());
					complete.onFailure(new Exception("Provisioning Keys failed due to null json in result"));
				}
			}
		};
		runRequest(RequestMethodType.POST, url, params, listener);
    }

    /**
     * Key renewal in two steps: obtain a fresh pair, then PUT it to the subscriber signed with
     * that new pair. Only after that does the pair replace the current one.
     */
    void generateAndUpdateNewAccessKeys(final CompletionHandler complete) {
        provisionAccessKeysWithoutSetting(new AccessKeysCompletionHandler() {
            @Override
            public void onSuccess(String key, String secret) {
                updateAccessKeys(key, secret, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

	//endregion

	//region Error Managment

	private boolean accessKeyPurged(JSONObject data) {
		if (data != null) {
			// -1 stays when the body has no error_code, and it matches neither key error code.
			long errcode = -1;
			try {
				errcode = data.getLong("error_code");
			} catch (JSONException e) {
			}
			// With regeneration allowed, a matching code returns true so evaluateKeys renews keys.
			// With disableAccessKeyRegenerate set, a matching code only calls purgedKeyHandler
			// when one is set. The method then returns false, so the caller goes on to
			// noActionRequired.
			if ((errcode == kINVALID_ACCESS_KEY_ERROR_CODE) && (!BaronForecast.disableAccessKeyRegenerate)) {
				return true;
			} else if ((errcode == kINVALID_ACCESS_KEY_ERROR_CODE) && (BaronForecast.disableAccessKeyRegenerate)) {
				if (BaronForecast.purgedKeyHandler != null) BaronForecast.purgedKeyHandler.purgeAccessKey();
			}
		}
		return false;
	}

	/**
	 * Same pattern for the mismatch code, which makes evaluateKeys re-register the subscriber
	 * instead of just renewing keys.
	 */
	private boolean accessKeyMismatch(JSONObject data) {
		if (data != null) {
			long errcode = -1;
			try {
				errcode = data.getLong("error_code");
			} catch (JSONException e) {
			}
			if ((errcode == MISMATCH_ACCESS_KEY_ERROR_CODE) && (!BaronForecast.disableAccessKeyRegenerate)) {
				return true;
			}
			else if ((errcode == MISMATCH_ACCESS_KEY_ERROR_CODE) && (BaronForecast.disableAccessKeyRegenerate)) {
				if (BaronForecast.purgedKeyHandler != null) BaronForecast.purgedKeyHandler.purgeAccessKey();
			}

		}
		return false;
	}

	/**
	 * Checked against the "error_code" field of the body, of a success or an error response.
	 */
	private static long kINVALID_ACCESS_KEY_ERROR_CODE = 800103L;
	/**
	 * runRequest forwards only this code and the one above from failed responses, as a body
	 * holding just error_code.
	 */
	private static long MISMATCH_ACCESS_KEY_ERROR_CODE = 403101L;


    /**
     * actionWasRequired means keys were renewed or the subscriber re-registered and the caller
     * should rerun its request. noActionRequired hands the unchanged body on. onFailure reports a
     * failed recovery.
     */
    public interface EvaluateKeyCompletionHandler {
        void actionWasRequired();
        void noActionRequired(JSONObject data);
        void onFailure(Throwable error);
    }

	/**
	 * Purged is checked before mismatch, and each recovery returns early, so noActionRequired runs
	 * only when neither code applies. A null data matches neither and goes straight to
	 * noActionRequired.
	 */
	private void evaluateKeys(final JSONObject data, final String task, final EvaluateKeyCompletionHandler complete) {
		if (accessKeyPurged(data)) {
			generateAndUpdateNewAccessKeys(new CompletionHandler() {
				@Override
				public void onSuccess() {
                    complete.actionWasRequired();
				}

				@Override
				public void onFailure(Throwable error) {
                    complete.onFailure(new Exception("Attempting to " + task + ". generating new keys resulted in exception: " + error.getMessage()));
				}

			});
			return;
		}
        if (accessKeyMismatch(data)) {
            // Re-registers with the deviceToken field, not a token passed by the caller of the
            // failed request.
            reRegisterForAlerts(deviceToken, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    complete.actionWasRequired();
                }

                @Override
                public void onFailure(Throwable error) {
                    complete.onFailure(new Exception("Attempting to " + task + ", reregistering alerts resulted in exception: " + error.getMessage()));
                }
            });
            return;
        }
        complete.noActionRequired(data);
	}


	//endregion

	//region Updating Calls

	public void updateAccessKeys(final String newKey, final String newSecret, final CompletionHandler complete) {
		// Signs the URL with the new key and a mac built from the new secret, while the body
		// carries old_access_key: the current access key run through the current mac, in base64.
		// The current key, secret and mac stay in use until the server replies.
		if (subscriptionId == null || subscriptionId.isEmpty()) {
			complete.onFailure(new Exception("Failure to update access keys with server but to empty subscription id."));
			return;
		}

		Mac newMac;
		try {
			newMac = initMac(newSecret);
		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

		String url;
		try {
            url = String.format("%1$ssubscriber/%2$s?%3$s", secureAlertsUrl + newKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId, "", newKey, newMac));
		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

		// The current mac and sharedAccessKey must both be set. The base64 text is made URL-safe
		// by swapping "/" for "_" and "+" for "-", so a digest encoded as "ab/c+d=" is sent as
		// "ab_c-d=".
		String previousHashedKey = Util.base64encode(mac.doFinal(sharedAccessKey.getBytes()), false).replace("/", "_").replace("+", "-");

		HashMap<String, Object> params = new HashMap<>();
		params.put("old_access_key", previousHashedKey);

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(String result) {
				JSONObject data = null;
				// A null result leaves data null, which leads to the failure branch.
				if (result != null) {
					try {
						data = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
						complete.onFailure(e);
						return;
					}
				}

				// Any reply that parses as JSON is taken as acceptance. Key, secret and mac are
				// then swapped together, so the next signatures use one consistent pair.
				if (data != null) {
					try {
						ServerApi.getInstance().sharedAccessKey = newKey;
						ServerApi.getInstance().sharedAccessKeySecret = newSecret;
						ServerApi.getInstance().mac = newMac;
					} catch (Exception e) {
						complete.onFailure(e);
						return;
					}

					ServerApi.getInstance().save();
					complete.onSuccess();
				} else {
					Logger.iLog(kLogTag, "Updating access keys failed due to null json in result", getContext());
					complete.onFailure(new Exception("Updating access keys failed due to null json in result"));
				}
			}
		};
		runRequest(RequestMethodType.PUT, url, params, listener);
	}

    /**
     * Picks the route by what is already held: no access key means provision, register, activate;
     * a key but no subscriptionId means register, activate; both means only activate. An already
     * active state returns onSuccess(null), so callers must accept null data.
     */
    public void registerAndActivate(final PostCompletionHandler complete) {
        if (alertsActive) {
            complete.onSuccess(null);
            return;
        }

        if (sharedAccessKey == null) {
            provisionAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    // The freshly provisioned key is already installed, so this register call goes
                    // straight to the signed registration.
                    register(deviceToken, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            activate(complete);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            complete.onFailure(new Exception("Register resulted in an error: " + error.getMessage(), error));
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    complete.onFailure(new Exception("Provision Keys resulted in an error: " + error.getMessage(), error));
                }

            });
        } else if (getSubscriptionId() == null) {
            register(deviceToken, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    activate(new PostCompletionHandler() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            complete.onSuccess(data);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            complete.onFailure(error);
                        }

                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    complete.onFailure(new Exception("Register resulted in an error: " + error.getMessage(), error));
                }
            });
        } else {
            activate(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject data) {
                    complete.onSuccess(data);
                }

                @Override
                public void onFailure(Throwable error) {
                    complete.onFailure(error);
                }

            });
        }
    }


    /**
     * PUTs status "active" to the subscriber. A reply holding "subscriber" sets alertsActive and
     * saves it.
     */
    public void activate(final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to activate with server but to empty subscription id."));
            return;
        }

		String url;
		try {
            url = String.format("%1$ssubscriber/%2$s?%3$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId, ""));
		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

		HashMap<String, Object> params = new HashMap<>();
		params.put("status", "active");

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempting to activate subscriber, server return was null."));
                    return;
                }

				JSONObject data = null;
				try {
					data = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to activate subscriber, fetching subscriber caused an exception: " + e.getMessage()));
					return;
				}

                evaluateKeys(data, "activating subscriber", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        activate(complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        boolean isSubscriberValid = false;
                        try {
                            // JSONObject.get throws when the key is absent, which ends in the
                            // failure below. A JSON null value comes back as JSONObject.NULL, not
                            // Java null, so it still counts as present.
                            isSubscriberValid = data.get("subscriber") != null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempting to activate subscriber, fetching subscriber caused an exception: " + e.getMessage()));
                            return;
                        }
                        if (isSubscriberValid) {
                            alertsActive = true;
                            save();
                            complete.onSuccess(data);
                        } else {
                            complete.onFailure(new Exception("Attempting to activate subscriber resulted in a null json or subscriber wasn't found"));
                        }
                    }

                });
			}
		};

		runRequest(RequestMethodType.PUT, url, params, listener);
	}

    /**
     * PUTs status "inactive" to the subscriber and clears alertsActive on a reply that needs no
     * key recovery.
     */
    public void deactivate(final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to deactivate with server but to empty subscription id."));
            return;
        }

		String url;
		try {
            url = String.format("%1$ssubscriber/%2$s?%3$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId, ""));
		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

		HashMap<String, Object> params = new HashMap<>();
		params.put("status", "inactive");

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Deactivating a subscriber resulted in a null server result."));
                    return;
                }
				JSONObject data = null;
				try {
					// A body that does not parse leaves data null, which evaluateKeys passes
					// straight to noActionRequired, so this path also reports success, with null
					// data.
					data = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}

                evaluateKeys(data, "deactivate a subscriber", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        deactivate(complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        // The local flag is cleared and saved whatever the reply contains.
                        alertsActive = false;
                        ServerApi.getInstance().save();
                        complete.onSuccess(data);
                    }
                });
			}
		};
		runRequest(RequestMethodType.PUT, url, params, listener);
	}

    /**
     * PUTs the given language code, sending an empty string for null. The languageCode field is
     * not changed here.
     */
    void updateNewLanguageCode(final String languageCode, final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update language code with server but to empty subscription id."));
            return;
        }

		String url;
		try {
            url = String.format("%1$ssubscriber/%2$s?%3$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId, ""));
		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

		HashMap<String, Object> params = new HashMap<>();
		params.put("language_code", (languageCode) != null ? languageCode : "");

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempting to update language code resulted in a null return."));
                    return;
                }
				JSONObject data = null;
				try {
					data = new JSONObject(result);
				} catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to update language code, json did not contain subscriber"));
                    return;
				}

                evaluateKeys(data, "update language code", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateNewLanguageCode(languageCode, complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }
                });
			}
		};
		runRequest(RequestMethodType.PUT, url, params, listener);
	}

    /**
     * PUTs the new delivery token with the same "GCM" delivery type that register uses. Success
     * carries no reply data.
     */
    void updateNewDeviceToken(final String deviceToken, final CompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update device token with server but to empty subscription id."));
            return;
        }

        String url;
        try {
            url = String.format("%1$ssubscriber/%2$s?%3$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId, ""));
        } catch (Exception exception) {
            complete.onFailure(exception);
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("delivery_token", deviceToken);
        params.put("delivery_type", "GCM");

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempting to update device token resulted in a null return."));
                    return;
                }
                JSONObject data;
                try {
                    data = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to update device token, json did not contain subscriber"));
                    return;
                }

                evaluateKeys(data, "update device token", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateNewDeviceToken(deviceToken, complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess();
                    }
                });
            }
        };
        runRequest(RequestMethodType.PUT, url, params, listener);
    }


    /**
     * GETs the subscriptions for one location, identified by its uuid. The base without a trailing
     * slash plus "/" gives the same URL shape as the other calls, and the same path string goes
     * into both URL and signature, so they match.
     */
    public void getSubscriptions(final BSAlertsLocationModel location, final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to get subscriptions with server but to empty subscription id."));
            return;
        }

        // A location that never got a uuid puts the text "null" into the path.
        String getSubscriptionsPartialUrl = "subscriber/" + subscriptionId + "/locations/subscriptions/" + location.getUuid();
        String url;
        try {
            url = String.format("%1$s/%2$s?%3$s", secureAlertsUrl + sharedAccessKey, getSubscriptionsPartialUrl, getFullSig(getSubscriptionsPartialUrl, ""));
        } catch (Exception exception) {
            complete.onFailure(exception);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in a null server result."));
                    return;
                }
                JSONObject data;
                try {
                    data = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in json exception.", e));
                    return;
                }

                evaluateKeys(data, "get subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        getSubscriptions(location, complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }

                });
            }
        };

        runRequest(RequestMethodType.GET, url, null, listener);
    }

    /**
     * GETs the alert types available to this subscriber. The error texts are shared with
     * getSubscriptions.
     */
    public void getSubscriptionTypes(final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to get subscriptions with server but to empty subscription id."));
            return;
        }

        String getSubscriptionsPartialUrl = "subscriber/" + subscriptionId + "/alert_types";
        String url;
        try {
            url = String.format("%1$s/%2$s?%3$s", secureAlertsUrl + sharedAccessKey, getSubscriptionsPartialUrl, getFullSig(getSubscriptionsPartialUrl, ""));
        } catch (Exception exception) {
            complete.onFailure(exception);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in a null server result."));
                    return;
                }
                JSONObject data;
                try {
                    data = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in json exception.", e));
                    return;
                }

                evaluateKeys(data, "get subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        getSubscriptionTypes(complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }

                });
            }
        };

        runRequest(RequestMethodType.GET, url, null, listener);
    }

	/**
	 * Sends one subscription profile, pairing the location's uuid with the list its model prepares
	 * for the server, under "subscription_profiles".
	 */
	public void updateSubscriptions(final BSAlertsLocationModel location, final PostCompletionHandler complete) {
		if (subscriptionId == null || subscriptionId.isEmpty()) {
			complete.onFailure(new Exception("Failure to update subscriptions with server but to empty subscription id."));
			return;
		}

        String url;
        try {
            url = String.format("%1$ssubscriber/%2$s/locations/subscriptions?%3$s", secureAlertsUrl + sharedAccessKey + "/", this.subscriptionId, getFullSig("subscriber/" + this.subscriptionId + "/locations/subscriptions", ""));
        } catch (Exception exception) {
            complete.onFailure(exception);
            return;
        }

	    Logger.iLog(kLogTag, "Attempting to update subscriptions using url - " + url + "", getContext());
		ArrayList<Object> subscriptionList = new ArrayList<>();
		HashMap<String, Object> entry = new HashMap<>();
		entry.put("location_id", location.getUuid());
        entry.put("subscriptions", location.getSubscriptionListForServer());
		subscriptionList.add(entry);

		Logger.iLog(kLogTag, "Attempting to update subscriptions for " + subscriptionList.size() + " entries.", getContext());

		HashMap<String, Object> params = new HashMap<>();
		params.put("subscription_profiles", subscriptionList);

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                if (result == null) {
	                Logger.iLog(kLogTag, "Subscription update failed due to null result", getContext());
                    complete.onFailure(new Exception("Subscription update failed due to null result from server"));
                    return;
                }

				JSONObject data = null;
				try {
					data = new JSONObject(result);
				} catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Subscription update failed due to json exception", e));
                    return;
				}

                evaluateKeys(data, "update subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateSubscriptions(location, complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }

                });
			}
		};
		runRequest(RequestMethodType.PUT, url, params, listener);
	}


	/**
	 * Deletes by the model's uuid and reports success with null instead of the server's reply.
	 */
	public void deleteLocation(final BSAlertsLocationModel location, final PostCompletionHandler complete) {
		deleteLocation(location.getUuid(), new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                complete.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
	}

    /**
     * DELETE carries no body; the location is identified only by the uuid in the path.
     */
    public void deleteLocation(final String locationUuid, final PostCompletionHandler complete) {
		if (subscriptionId == null || subscriptionId.isEmpty()) {
			complete.onFailure(new Exception("Failure to delete location with server but to empty subscription id."));
			return;
		}

		String url;
		try {
            url = String.format("%1$ssubscriber/%2$s/locations/%3$s?%4$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, locationUuid, getFullSig("subscriber/" + this.subscriptionId + "/locations/" + locationUuid, ""));
		} catch (Exception exception) {
			complete.onFailure(exception);
            Logger.iLog("ServerApi failure: " + exception, getContext());
			return;
		}

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Attempting to delete a location resulted in a null server return."));
                    return;
                }
                JSONObject data = null;
                try {
                    data = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to delete a location resulted in a json exception.", e));
                    return;
                }

                evaluateKeys(data, "delete location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        // The rerun goes through getInstance, which is the same shared object.
                        ServerApi.getInstance().deleteLocation(locationUuid, complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }

                });
			}
		};
		runRequest(RequestMethodType.DELETE, url, null, listener);
	}


	//endregion

    //region Fetching Calls

	public void searchLocations(final String query, final PostCompletionHandler complete) {
		try {
            URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url;
		try {

            // The encoded query goes into the city-name lookup. A query of digits only switches to
            // the address lookup with location= instead. For example "90210" queries
            // address.json?location=90210 while "Paris" queries city.json?name=Paris, and an empty
            // query stays on the city lookup. Each branch builds its own signature with the
            // current timestamp.
            String queryEncoded = URLEncoder.encode(query, "UTF-8");
            url = String.format("https://api.velocityweather.com/v1/%1$s/reports/geocode/city.json?name=%2$s&%3$s",
                    sharedAccessKey,
                    queryEncoded,
                    getLocationsSig());

            if (queryEncoded.matches("[0-9]+")) {
                url = String.format("https://api.velocityweather.com/v1/%1$s/reports/geocode/address.json?location=%2$s&%3$s",
                        sharedAccessKey,
                        queryEncoded,
                        getLocationsSig());
            }

		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

		// No evaluateKeys here: a key error reaches onSuccess as a body holding just error_code.
		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                Logger.eLog("RESP: ", result, getContext());
                if (result == null) {
                    complete.onFailure(new Exception("Search locations returned a null result"));
                    return;
                }
				JSONObject data = null;
				try {
					data = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
                    complete.onFailure(new Exception("Search locations server result conversion to json generated an exception: " + e.getMessage()));
                    return;
				}
                complete.onSuccess(data);
			}
		};

		runRequest(RequestMethodType.GET, url, null, listener);
	}


	/**
	 * PUTs the location's current label and coordinates to its uuid path, leaving out the "active"
	 * entry that initLocation sends.
	 */
	public void updateLocation(final BSAlertsLocationModel location, final PostCompletionHandler complete) {
		if (subscriptionId == null || subscriptionId.isEmpty()) {
			complete.onFailure(new Exception("Failure to update location with server but to empty subscription id."));
			return;
		}

		String url;
		try {
            url = String.format("%1$ssubscriber/%2$s/locations/%3$s?%4$s",
                    secureAlertsUrl + sharedAccessKey + "/",
                    subscriptionId,
                    location.getUuid(),
                    getFullSig("subscriber/" + subscriptionId + "/locations/" + location.getUuid(), ""));
		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

	    HashMap<String, Object> params = locationHashMap(location);
	    params.remove("active");

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Update location resulted in null from server."));
                    return;
                }
				JSONObject data = null;
				try {
					data = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
					complete.onFailure(new Exception("Update location resulted in json exception from server.", e));
                    return;
				}

                evaluateKeys(data, "update a location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateLocation(location, complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }

                });
			}
		};
		runRequest(RequestMethodType.PUT, url, params, listener);
	}
    /**
     * GETs all locations stored for the subscriber, with the usual key-error rerun.
     */
    public void retrieveLocations(final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to retrieve locations with server but to empty subscription id."));
	        Logger.iLog("BSCombo!","server API retrieveLocations failure. subscriptionID: " + subscriptionId, getContext());
            return;
        }

        String url;
        try {
            url = String.format("%1$ssubscriber/%2$s/locations?%3$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId + "/locations", ""));
	        Logger.iLog("BSCombo!","server API retrieveLocations url. secureAlertsURL: " + secureAlertsUrl + " sharedAccessKey: " + sharedAccessKey + " subscriptionID: " + subscriptionId, getContext());
        } catch (Exception exception) {
	        Logger.iLog("BSCombo!","server API retrieveLocations url failure.", getContext());
            complete.onFailure(exception);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
	            if (result == null) {
                    Logger.iLog("BSCombo!","server API onPostExecute failure. Result null", getContext());
                    complete.onFailure(new Exception("Retrieving Locations resulted in null from server."));
                    return;
                }
	            JSONObject data = null;
	            try {
		            data = new JSONObject(result);
	            } catch (final JSONException e) {
		            e.printStackTrace();
		            complete.onFailure(new Exception("Retrieving Locations resulted in json exception from server."));
                    return;
	            }

                evaluateKeys(data, "retrieve locations", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        retrieveLocations(complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }

                });
	        }

        };

        runRequest(RequestMethodType.GET, url, null, listener);
    }

	/**
	 * GETs the subscriber's notices and returns the parsed body unchanged.
	 */
	public void retrieveAlerts(final PostCompletionHandler complete) {
		if (subscriptionId == null || subscriptionId.isEmpty()) {
			complete.onFailure(new Exception("Failure to retrieve alerts with server but to empty subscription id."));
			return;
		}

		String url;
		try {
            url = String.format("%1$ssubscriber/%2$s/notices?%3$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId + "/notices", ""));
		} catch (Exception exception) {
			complete.onFailure(exception);
			return;
		}

		RequestTaskListener listener = new RequestTaskListener() {
			@Override
			public void requestCompleted(final String result) {
                if (result == null) {
                    complete.onFailure(new Exception("Retrieving Alerts resulted in null from server."));
                    return;
                }

				JSONObject data = null;
				try {
					data = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
					complete.onFailure(new Exception("Retrieving Alerts resulted in json exception from server."));
                    return;
				}

                evaluateKeys(data, "retrieve alerts", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        retrieveAlerts(complete);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete.onFailure(error);
                    }

                    @Override
                    public void noActionRequired(JSONObject data) {
                        complete.onSuccess(data);
                    }

                });
			}
		};
		runRequest(RequestMethodType.GET, url, null, listener);
	}

    /**
     * Posts the caller's map to the ping endpoint and reports nothing back. No request is made
     * when unregistered or when signing throws.
     */
    public void ping(final HashMap<String, Object> params) {
		if (subscriptionId == null || subscriptionId.isEmpty()) {
			return;
		}

        String url;
        try {
            url = String.format("%1$ssubscriber/%2$s/ping?%3$s", secureAlertsUrl + sharedAccessKey + "/", subscriptionId, getFullSig("subscriber/" + subscriptionId + "/ping", ""));
        } catch (Exception exception) {
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(final String result) {
                if (result == null) {
                    return;
                }

                JSONObject data = null;
                try {
                    data = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the purge code is acted on here: keys are renewed and the same params are
                // pinged again. Other replies, including the mismatch code, end the call.
                if (accessKeyPurged(data)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
						@Override
						public void onSuccess() {
                            ping(params);
						}

						@Override
						public void onFailure(Throwable error) {
							
						}
					});
                }
            }
        };
        runRequest(RequestMethodType.POST, url, params, listener);
    }


	//endregion

	//region Signatures
	private String getLocationsSig() throws java.lang.IllegalStateException {
		// Signs "<key>:<seconds>" rather than the request line. For key "K" at 1000 seconds it
		// signs "K:1000" and returns "ts=1000&sig=<base64>".
		long timestamp = new Date().getTime() / 1000;
		String secure_sig = String.format(Locale.US, "%1$s:%2$s", sharedAccessKey, timestamp);
		String secure_sigEncoded = Util.base64encode(mac.doFinal(secure_sig.getBytes()), true);
		secure_sig = String.format(Locale.US, "ts=%1$d&sig=%2$s", timestamp, secure_sigEncoded);

		return secure_sig;
	}



	/**
	 * Builds the text the server signature is checked against: a fixed "GET" line, then
	 * "/v2/<key>/<endpoint>", then "ts=T" alone when params is empty, or "<params>&ts=T"
	 * otherwise. Endpoint "subscriber/abc", key "K" and 1700 seconds give
	 * "GET\n/v2/K/subscriber/abc\nts=1700". All calls here pass "" as params. This form lets
	 * updateAccessKeys sign with a key and mac that are not installed yet.
	 */
	private String getFullSig(String endpoint, String params, String accessKey, Mac macInstance) throws java.lang.IllegalStateException {
		long timestamp = new Date().getTime() / 1000;
		String secure_sig;
		if (params.isEmpty()) {
			secure_sig = String.format(Locale.US, "GET\n/v2/%1$s/%2$s\nts=%4$d", accessKey, endpoint, params, timestamp);
		} else {
			secure_sig = String.format(Locale.US, "GET\n/v2/%1$s/%2$s\n%3$s&ts=%4$d", accessKey, endpoint, params, timestamp);
		}
		String secure_sigEncoded = Util.base64encode(macInstance.doFinal(secure_sig.getBytes()), true);
		secure_sig = String.format(Locale.US, "ts=%1$d&sig=%2$s", timestamp, secure_sigEncoded);
		return secure_sig;
	}

	/**
	 * Same text as the form above, but signed with the installed sharedAccessKey and mac.
	 */
	private String getFullSig(String endpoint, String params) throws java.lang.IllegalStateException {
		long timestamp = new Date().getTime() / 1000;
		String secure_sig;
		if (params.isEmpty()) {
			secure_sig = String.format(Locale.US, "GET\n/v2/%1$s/%2$s\nts=%4$d", sharedAccessKey, endpoint, params, timestamp);
		} else {
			secure_sig = String.format(Locale.US, "GET\n/v2/%1$s/%2$s\n%3$s&ts=%4$d", sharedAccessKey, endpoint, params, timestamp);
		}
		String secure_sigEncoded = Util.base64encode(mac.doFinal(secure_sig.getBytes()), true);
		secure_sig = String.format(Locale.US, "ts=%1$d&sig=%2$s", timestamp, secure_sigEncoded);
		return secure_sig;
	}

	/**
	 * The key bytes are the secret's bytes in the platform default charset. SecretKeySpec throws
	 * on an empty array and getBytes throws on null, and callers turn either into a failure.
	 */
	private Mac initMac(String accessKey) throws Exception {
		SecretKey secretKey;
		Mac macInstance;
		// Get a key for the HmacSHA1 algorithm

		secretKey = new SecretKeySpec(accessKey.getBytes(), "HmacSHA1");
		// Get a Mac instance for the HmacSHA1 algorithm and initialize it with the secret key.
		macInstance = Mac.getInstance("HmacSHA1");
		macInstance.init(secretKey);
		return macInstance;
	}

	//endregion

	//region Other Stuff

	public HashMap<String, Object> locationHashMap(final BSAlertsLocationModel location) {
		// Builds the request fields for one location. The "Current Location" nickname is sent with
		// the label "mobile". The point is GeoJSON with longitude before latitude, sent as a
		// string rather than a nested object. Longitude -97.5 and latitude 35.4 give {"type":
		// "Point","coordinates": [-97.5,35.4]}.
		HashMap<String, Object> locHashMap = new HashMap<>();
		locHashMap.put("active", "true");		// make sure to always use strings for bools

	    if (location.getNickName().equals("Current Location")) {
            locHashMap.put("label", "mobile");
        }
        else {
            locHashMap.put("label", location.getNickName());
        }
		locHashMap.put("location_type", "geojson");

        String coordinateStr = "{\"type\": \"Point\",\"coordinates\": [" + location.getCoordinate().longitude + "," + location.getCoordinate().latitude + "]}";
		locHashMap.put("location_value", coordinateStr);
		return locHashMap;
	}

	//endregion

	//region Server IO Classes

	private enum RequestMethodType {
		POST, PUT, DELETE, GET
	}

	/**
	 * Interface used to alert requester that the JSON call was completed
	 */
	private interface RequestTaskListener {
		void requestCompleted(String result);
	}

    /**
     * An error response whose body holds one of the key error codes reaches the listener as a
     * synthetic {"error_code":N} body so evaluateKeys can handle it; any other error reaches it as
     * a null result, which each caller reports as a failure.
     */
    private void runRequest(RequestMethodType methodType, String url, final HashMap<String, Object> values, final RequestTaskListener listener) {
        // Any method type without its own case is sent as GET.
        int method = Request.Method.GET;

        switch (methodType) {
            case POST:
                method = Request.Method.POST;
                break;
            case PUT:
                method = Request.Method.PUT;
                break;
            case DELETE:
                method = Request.Method.DELETE;
                break;
            default:
                method = Request.Method.GET;
                break;
        }

        StringRequest jsObjRequest = new StringRequest
                (method, url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String response) {
                        if(listener != null) listener.requestCompleted(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        long errCode = -1;
                        try {
                            // Failures with no response (timeouts, no connection) have a null
                            // networkResponse. Reading it throws, which the catch absorbs, so
                            // errCode stays -1.
                            errCode = new JSONObject(new String(error.networkResponse.data, "UTF-8")).getLong("error_code");
                        } catch (Exception e) {
                            // no response, or a body without an error code
                        }
                        if ((errCode == kINVALID_ACCESS_KEY_ERROR_CODE) || (errCode == MISMATCH_ACCESS_KEY_ERROR_CODE)) {
                            // Passing the code as a body lets evaluateKeys treat a key error from
                            // a failed response the same way as one inside a normal reply.
                            if (listener != null) listener.requestCompleted("{\"error_code\":" + errCode + "}");
                        } else if (listener != null) {
                            listener.requestCompleted(null);
                        }
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // A null map, as GET and DELETE use here, sends an empty body.
                byte[] body = new byte[0];
                try {
                    if (values != null) {
                        body = JsonConversion.jsonObjectToString(new JSONObject(values)).getBytes("UTF8");
                    }
                } catch (IOException e) {
                    VolleyLog.e("IOException @ " + getClass().getSimpleName());
                }
                return body;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The JSON content type header is attached to every method, GET and DELETE
                // included.
                headers.put("Content-type", "application/json");
                return headers;
            }
        };

        // All requests share one tag, so the queue can cancel them together with cancelAll.
        jsObjRequest.setTag("BSForecast_ServerAPI_Request");
        requestQueue.add(jsObjRequest);
    }
	//endregion



	//region Serilization
	public static class ServerApiData implements Serializable {
		//region Members
		private String deviceToken;
		/**
		 * Persisted copies of the ServerApi fields. mac is not stored; loadData rebuilds it from
		 * sharedAccessKeySecret.
		 */
		private String subscriptionId;
		private String appKey;
		private String sharedSecret;
		private String sharedAccessKey;
		private String sharedAccessKeySecret;
		private String velocityPublicKey;
		private String velocityPrivateKey;
		private boolean alertsActive;
		private String languageCode;
		//endregion

		//region Initialization
		public ServerApiData(ServerApi mgr) {
			// junit's Assert throws when the manager is null, so a snapshot is never built from
			// nothing.
			Assert.assertTrue("ServerApiData initialized with a null manager.", mgr != null);
			deviceToken = mgr.deviceToken;
			subscriptionId = mgr.subscriptionId;
			appKey = mgr.appKey;
			sharedSecret = mgr.sharedSecret;
			sharedAccessKey = mgr.sharedAccessKey;
			sharedAccessKeySecret = mgr.sharedAccessKeySecret;
			velocityPublicKey = mgr.velocityPublicKey;
			velocityPrivateKey = mgr.velocityPrivateKey;
			alertsActive = mgr.alertsActive;
			languageCode = mgr.languageCode;
		}

		/**
		 * Copies stored values into the manager, using setters wherever they have side effects.
		 * The secret setter rebuilds mac and the key setters push to SDKConfiguration.
		 */
		public void loadData(ServerApi mgr) {
			Assert.assertTrue("ServerApiData loading manager with a null manager.", mgr != null);

			// Only take the stored device token if the manager has none yet
			if (mgr.deviceToken == null) {
				mgr.deviceToken = deviceToken;
			}
			// These two are written directly and overwrite whatever the manager held.
			mgr.alertsActive = alertsActive;
			mgr.languageCode = languageCode;


			// Subscription id and app key are restored before the secrets, with no dependency
			// between them.
			mgr.setSubscriptionId(subscriptionId);
			mgr.setAppKey(appKey);
			try {
                Logger.iLog(kLogTag, "ServerApi shared access key secret: " + (sharedAccessKeySecret != null ? "[set]" : "null"), ApplicationContextManager.getInstance().getAppContext());
				mgr.setSharedSecret(sharedSecret);
				mgr.setSharedAccessKey(sharedAccessKey);
				// A null stored secret makes initMac fail inside the setter; the error is printed
				// there and the previous mac stays.
				mgr.setSharedAccessKeySecret(sharedAccessKeySecret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Public key first, then private, so the second setter sees both and pushes them
				// to SDKConfiguration.
				mgr.setVelocityPublicKey(velocityPublicKey);
				mgr.setVelocityPrivateKey(velocityPrivateKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//endregion

		//region Deserilization

		//	If you add a member variable to this, make sure to put in the deserialization code
		public ServerApiData(JsonObject json, JsonDeserializationContext context, ServerApi mgr) {
			// Each of the three inputs must be non-null or Assert throws.
			Assert.assertTrue("NotificationManagerData initialized with a null json object.", json != null);
			Assert.assertTrue("NotificationManagerData initialized with a null context.", context != null);
			Assert.assertTrue("NotificationManagerData initialized with a null manager.", mgr != null);
			// Each field reads its current property name first and falls back to a one-letter
			// name, here "b". A field absent under both names stays null.
			JsonElement deviceTokenElement = json.get("deviceToken");
			if (deviceTokenElement != null) {
				// load up new
				deviceToken = deviceTokenElement.getAsString();
			} else {
				// grab the old key
				deviceTokenElement = json.get("b");
				if (deviceTokenElement != null) {
					deviceToken = deviceTokenElement.getAsString();
				}
			}
			JsonElement subscriptionIdElement = json.get("subscriptionId");
			if (subscriptionIdElement != null) {
				// load up new way
				subscriptionId = subscriptionIdElement.getAsString();
			} else {
				// grab the old key
				subscriptionIdElement = json.get("c");
				if (subscriptionIdElement != null) {
					subscriptionId = subscriptionIdElement.getAsString();
				}
			}
			JsonElement appKeyElement = json.get("appKey");
			if (appKeyElement != null) {
				// load up new way
				appKey = appKeyElement.getAsString();
			} else {
				// grab the old key
				appKeyElement = json.get("d");
				if (appKeyElement != null) {
					appKey = appKeyElement.getAsString();
				}
			}
			JsonElement sharedSecretElement = json.get("sharedSecret");
			if (sharedSecretElement != null) {
				// load up new way
				sharedSecret = sharedSecretElement.getAsString();
			} else {
				// grab the old key
				sharedSecretElement = json.get("e");
				if (sharedSecretElement != null) {
					sharedSecret = sharedSecretElement.getAsString();
				}
			}
			JsonElement sharedAccessKeyElement = json.get("sharedAccessKey");
			if (sharedAccessKeyElement != null) {
				// load up new way
				sharedAccessKey = sharedAccessKeyElement.getAsString();
			} else {
				// grab the old key
				sharedAccessKeyElement = json.get("f");
				if (sharedAccessKeyElement != null) {
					sharedAccessKey = sharedAccessKeyElement.getAsString();
				}
			}
			JsonElement sharedAccessKeySecretElement = json.get("sharedAccessKeySecret");
			if (sharedAccessKeySecretElement != null) {
				// load up new way
				sharedAccessKeySecret = sharedAccessKeySecretElement.getAsString();
			} else {
				// grab the old key
				sharedAccessKeySecretElement = json.get("g");
				if (sharedAccessKeySecretElement != null) {
					sharedAccessKeySecret = sharedAccessKeySecretElement.getAsString();
				}
			}
			// region Velocity
			JsonElement velocityPublicKeyElement = json.get("velocityPublicKey");
			if (velocityPublicKeyElement != null) {
				velocityPublicKey = velocityPublicKeyElement.getAsString();
			}
			JsonElement velocityPrivateKeyElement = json.get("velocityPrivateKey");
			if (velocityPrivateKeyElement != null) {
				velocityPrivateKey = velocityPrivateKeyElement.getAsString();
			}
			//endregion

			// region Other Values
			JsonElement languageCodeElement = json.get("languageCode");
			if (languageCodeElement != null) {
				languageCode = languageCodeElement.getAsString();
			}
			// safety for lang code
			if ((languageCode == null) || (languageCode.length() == 0)) {
				languageCode = mgr.languageCode;
			}
			languageCode = Util.getLanguageCodeFromDevice(); // Always use the new device values
			Logger.iLog(kLogTag, "Deserial language is: " + languageCode, ApplicationContextManager.getInstance().getAppContext());

			// alertsActive is stored under "loggedIn", with "i" as the fallback. When both are
			// absent it keeps the default false.
			JsonElement alertsActiveElement = json.get("loggedIn");
			if (alertsActiveElement != null) {
				alertsActive = alertsActiveElement.getAsBoolean();
			} else {
				// grab the old key
				alertsActiveElement = json.get("i");
				if (alertsActiveElement != null) {
					alertsActive = alertsActiveElement.getAsBoolean();
				}
			}
			//endregion
		}
		//endregion
	}

	/**
	 * Exists to pass the manager into ServerApiData's deserializing constructor, which Gson's
	 * plain reflection would not do.
	 */
	class ServerApiDataDeserializer implements JsonDeserializer<ServerApiData> {
		private ServerApi mgr;

		public ServerApiDataDeserializer(ServerApi mgr) {
			Assert.assertNotNull("ServerApiDataDeserializer initialized with a null manager.", mgr);
			this.mgr = mgr;
		}

		@Override
		public ServerApiData deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
			// Expects the stored JSON to be an object, as save always writes one.
			final JsonObject jsonObject = (JsonObject) json;
			return new ServerApiData(jsonObject, context, mgr);
		}
	}

	/**
	 * Writes fields under the names the deserializing constructor reads first, with alertsActive
	 * under "loggedIn". The Gson built in save does not serialize nulls, so a null field is left
	 * out and reads back as absent.
	 */
	public static class ServerApiDataSerializer implements JsonSerializer<ServerApiData> {
		@Override
		public JsonElement serialize(final ServerApiData data, final Type typeOfSrc, final JsonSerializationContext context) {
			Assert.assertNotNull("ServerApiDataSerializer asked to serialize null data.", data);
			Assert.assertNotNull("ServerApiDataSerializer asked to serialize data with a null context.", context);

			final JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("deviceToken", data.deviceToken);
			jsonObject.addProperty("subscriptionId", data.subscriptionId);
			jsonObject.addProperty("appKey", data.appKey);
			jsonObject.addProperty("sharedSecret", data.sharedSecret);
			jsonObject.addProperty("sharedAccessKey", data.sharedAccessKey);
			jsonObject.addProperty("sharedAccessKeySecret", data.sharedAccessKeySecret);
			jsonObject.addProperty("languageCode", data.languageCode);
			jsonObject.addProperty("loggedIn", data.alertsActive);
			jsonObject.addProperty("velocityPublicKey", data.velocityPublicKey);
			jsonObject.addProperty("velocityPrivateKey", data.velocityPrivateKey);
			return jsonObject;
		}
	}
	//endregion

}
