/*
 * Keeps the saved forecast locations in a single shared manager, stores them as JSON in
 * SharedPreferences, and keeps them in step with the alerts server. Startup goes through load():
 * it reads the current stored record, or else converts legacy models, then may merge server
 * locations and register any that are unregistered. Adds and deletes update the list and a
 * separately kept count, call save(), and notify listeners. save() copies the list on the calling
 * thread and writes it on a new thread that holds the manager's monitor. Weather refreshes for all
 * locations run one at a time through a small serial executor.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSFavLocManager {
    /**
     * Volatile so that the double-checked creation in getInstance gives other threads a fully
     * built object.
     */
    private static volatile BSFavLocManager instance = null;
    /**
     * Ordered list of saved locations; the getters return copies, so callers cannot change this
     * list through them.
     */
    private List<BSLocationModel> locations = new ArrayList<>();
    /**
     * Kept beside the list: it goes up on add, down on delete and on clearing registered
     * locations, and is saved with the list. On load it is raised to the list size when smaller,
     * so it can differ from locations.size().
     */
    private int locationCount = 0;
    /**
     * True while loadLatest reads storage; deleteLocation skips its save and delete event while
     * this is set.
     */
    private Boolean loading = false;
    private Boolean saving = false;
    /**
     * Set once a stored or legacy list has been read; load and loadLegacy then report success at
     * once.
     */
    private Boolean loaded = false;
    private String kLogTag = "BSCombo! BSFavLocMgr";
    /**
     * Holds the id, not the object, so once that location leaves the list, getVisibleLocation
     * finds nothing and returns null.
     */
    private String visibleLocationId;
    /**
     * Volatile because save() reads and replaces it on the caller's thread while each saving
     * thread compares itself against it.
     */
    private volatile SavingThread savingThread;

    /**
     * Registered listeners, with no duplicates; notifications walk a copy of this list.
     */
    private final ArrayList<BSFavLocManagerListener> locationListeners = new ArrayList<BSFavLocManagerListener>();

    /**
     * The unlocked null test skips the lock once the instance exists; the second test inside the
     * lock stops two threads that both saw null from each creating one.
     */
    public static BSFavLocManager getInstance() {
        if (instance == null) {
            synchronized (BSFavLocManager.class) {
                if (instance == null)
                    instance = new BSFavLocManager();
            }
        }
        return instance;
    }

    // create a private constructor
    private BSFavLocManager() {
    }

    /**
     * The contains check uses equals, so a listener registered twice still gets each event once.
     */
    public void addLocationChangeListener(BSFavLocManagerListener listener) {
        if (!locationListeners.contains(listener))
            locationListeners.add(listener);
    }

    public void removeLocationChangeListener(BSFavLocManagerListener listener) {
        locationListeners.remove(listener);
    }

    /**
     * Returns null when nothing was marked visible, or when no location has the marked id (exact
     * case).
     */
    public BSLocationModel getVisibleLocation() {
        if (null == visibleLocationId)
            return null;
        return this.getLocationForId(visibleLocationId);
    }

    /**
     * A null argument is ignored and the previous visible id stays.
     */
    public void setLocationVisible(BSLocationModel loc) {
        if (loc != null) {
            visibleLocationId = loc.getUuid();
        }
    }

    /**
     * Returns the tracked count, which is not always the list size.
     */
    public int countLocations() {
        return locationCount;
    }

    public boolean hasLocationCountMismatch() {
        return (locationCount != locations.size());
    }

    /**
     * The listeners are called from a copy of the list, so a listener that registers or removes
     * listeners during its callback does not change this loop.
     */
    private void notifyListenersOfAddLocation(BSLocationModel favLoc) {
        List<BSFavLocManagerListener> computedListeners = new ArrayList<>(
                locationListeners);
        int lim = computedListeners.size();
        for (int i = 0; i < lim; i++) {
            if (i < computedListeners.size()) {
                BSFavLocManagerListener currentListener = computedListeners.get(i);
                currentListener.locationAdded(favLoc);
            }
        }
    }

    /**
     * Uses the same copy pattern as the add notification and passes only the id, because the
     * object has already left the list.
     */
    private void notifyListenersOfDeleteLocation(String locationId) {
        List<BSFavLocManagerListener> computedListeners = new ArrayList<>(
                locationListeners);
        int lim = computedListeners.size();
        for (int i = 0; i < lim; i++) {
            if (i < computedListeners.size()) {
                BSFavLocManagerListener currentListener = computedListeners.get(i);
                currentListener.locationDeleted(locationId);
            }
        }
    }

    /**
     * Does nothing when a location with the same id, ignoring case, is already stored: no save and
     * no event. Otherwise the steps run in order: list add, count, active-location update (which
     * then sees the new entry), save (whose copy includes it), log, listener calls.
     */
    public void addLocation(BSLocationModel loc) {
        if (!hasLocation(loc.getUuid())) {
            this.locations.add(loc);
            this.locationCount++;
            BSActiveLocationManager.getInstance().updateActiveLocationIfNeeded();
            this.save();

            Logger.iLog("BSFavLocManager", "addLocation. loc: " + loc.getActualName(), ApplicationContextManager.getInstance().getAppContext());

            this.notifyListenersOfAddLocation(loc);
        }
    }

    /**
     * Builds a new favorite only when no stored id matches; returns either the stored or the new
     * location.
     */
    public BSLocationModel addLocation(Double lat, Double lng, String id, String name) {
        // Ids are compared case-insensitively here, as in hasLocation, so an id that differs only
        // in case returns the stored location.
        BSLocationModel loc = this.getLocationForIdIgnoreCase(id);
        if (loc != null)
            return loc;
        loc = new BSFavoriteLocationModel(lat.doubleValue(), lng.doubleValue(), id, name);
        this.addLocation(loc);

        return loc;
    }

    /**
     * Same lookup as the overload above, but the new favorite takes a map coordinate and an empty
     * name.
     */
    public BSLocationModel addLocation(LatLng coord, String id) {
        BSLocationModel loc = this.getLocationForIdIgnoreCase(id);
        if (null != loc)
            return loc;
        loc = new BSFavoriteLocationModel(coord.latitude, coord.longitude, id, "");

        this.addLocation(loc);
        return loc;
    }

    /**
     * Compares ignoring case, so "abc" and "ABC" count as the same location.
     */
    public Boolean hasLocation(String id) {
        return getLocationForIdIgnoreCase(id) != null;
    }

    /**
     * Looks the id up with exact case, unlike hasLocation; an unknown id fails the handler at
     * once, before any server call.
     */
    public void deleteLocation(String locationId, boolean deleteWhenSuccessful, CompletionHandler complete) {
        BSLocationModel loc = this.getLocationForId(locationId);
        if (loc == null) {
            complete.onFailure(new Exception("Location not found: " + locationId));
            return;
        }
        this.deleteLocation(loc, deleteWhenSuccessful, complete);
    }

    /**
     * The server goes first: the location leaves the local list only after deactivateOnServer
     * succeeds, and only when deleteLocally is true. With false, the server copy is deactivated
     * but the local entry and count stay. On failure nothing local changes and the error goes to
     * the handler.
     */
    public void deleteLocation(final BSLocationModel loc, final boolean deleteLocally, final CompletionHandler complete) {
        Logger.iLog("BSFavLocManager - deleteLocation called for loc: " + loc.getActualName(), "Before delete, locations count:  " + locations.size(), ApplicationContextManager.getInstance().getAppContext());

        // Taken before the server call, so the active-location check uses the id the location had
        // when the delete began.
        final String olduuid = loc.getUuid();
        loc.deactivateOnServer(false, new CompletionHandler() {
            @Override
            public void onSuccess() {
                final String uuid = loc.getUuid();
                if (deleteLocally) {
                    locations.remove(loc);
                    locationCount--;
                }
                // The active location is re-chosen only when the deleted one was the active one.
                if (BSActiveLocationManager.getInstance().isLocationActive(olduuid))
                    BSActiveLocationManager.getInstance().updateActiveLocationIfNeeded();

                // While loadLatest is running, the save and the delete event are skipped, though
                // the list change above still happens.
                if (!loading) {
                    save();

                    notifyListenersOfDeleteLocation(uuid);
                }

                Logger.iLog("BSFavLocManager - deleteLocation onSuccess", "After delete, locations count:  " + locations.size(), ApplicationContextManager.getInstance().getAppContext());

                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.iLog("BSFavLocManager - deleteLocation onFailure", t.getMessage(), ApplicationContextManager.getInstance().getAppContext());

                complete.onFailure(t);
            }
        });
    }

    /**
     * Runs only when alerts are in use and active; otherwise it succeeds without contacting the
     * server. The server's list replaces the registered local locations, and unregistered local
     * ones are kept.
     */
    public void mergeLocationsFromServer(final Context context, final CompletionHandler complete) {
        if (ServerApi.getInstance().usingAlerts() && ServerApi.getInstance().isAlertsActive()) {
            ServerApi.getInstance().retrieveLocations(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONArray dataLocations;
                        try {
                            // A missing or non-array "locations" value fails the merge before any
                            // local location is removed.
                            dataLocations = result.getJSONArray("locations");
                            Logger.iLog(kLogTag, "dataLocations: " + dataLocations.length(), context);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Logger.iLog(kLogTag, "failure getting dataLocations", context);
                            complete.onFailure(new Exception("Attempting to retrieve locations, fetching locations resulted in an exception: " + e1.getMessage()));
                            return;
                        }

                        // Cleared only after the array is known to be present, so a bad reply
                        // leaves the local list as it was.
                        clearRegisteredLocationsLocally();

                        Logger.iLog(kLogTag, "Found alert locations: " + dataLocations.length(), context);

                        // Each accepted entry goes through addLocation, so each one separately
                        // updates the count, saves and fires an add event.
                        for (int i = 0; i < dataLocations.length(); i++) {
                            JSONObject locationData;
                            try {
                                try {
                                    locationData = dataLocations.getJSONObject(i);
                                } catch (JSONException e1) {
                                    // Skip entries that are not JSON objects
                                    e1.printStackTrace();
                                    continue;
                                }
                                String label = null;
                                try {
                                    label = locationData.getString("label");
                                    Logger.iLog(kLogTag, "location found with label: " + label, context);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }

                                BSLocationModel loc = null;

                                Boolean locIsActive = true;
                                try {
                                    locIsActive = locationData.getBoolean("active");
                                    Logger.iLog(kLogTag, "location found with active: " + locIsActive, context);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }

                                String uuid = null;
                                try {
                                    uuid = locationData.getString("location_id");
                                    Logger.iLog(kLogTag, "location found with uuid: " + uuid, context);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }

                                // Entries labelled "mobile" (in any case) and entries with a
                                // missing or empty location_id are not added.
                                if (!label.equalsIgnoreCase("mobile") && uuid != null && !uuid.isEmpty()) {
                                    // The location starts at 0,0 and takes its real data from
                                    // updateWithData; with a null context nothing is added and loc
                                    // stays null, so subscriptions are skipped too.
                                    if (context != null) {
                                        loc = new BSFavoriteLocationModel(0.0, 0.0, uuid, label);
                                        loc.updateWithData(locationData);
                                        addLocation(loc);
                                    }
                                    Logger.iLog("BSCombo!", "locationData for merge locations: " + locationData.toString(), context);

                                    // Subscriptions load in the background and the location saves
                                    // itself when they arrive; a failure is ignored.
                                    // complete.onSuccess below does not wait for these calls.
                                    if (loc != null && loc.isRegisteredOnServer()) {
                                        final BSLocationModel loc2 = loc;
                                        loc.retrieveSubscriptions(new CompletionHandler() {
                                            @Override
                                            public void onSuccess() {
                                                loc2.save();
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {

                                            }
                                        });
                                    }
                                }
                            } catch (Exception ex) {
                                // An exception on one entry ends the loop and fails the merge;
                                // entries already added stay in the list and in storage.
                                complete.onFailure(ex);
                                return;
                            }
                        }

                        complete.onSuccess();

                    } catch (Exception ex) {
                        complete.onFailure(ex);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    complete.onFailure(t);
                }
            });
        } else {
            Logger.iLog(kLogTag, "usingAlerts: " + ServerApi.getInstance().usingAlerts() + " isAlertsActive: " + ServerApi.getInstance().isAlertsActive(), context);
            complete.onSuccess();
            return;
        }
    }

    /**
     * Walks from the end so that removing index i does not shift entries still to visit. Example:
     * [A registered, B, C registered] gives i=2 removing C, i=1 keeping B, i=0 removing A, which
     * leaves [B] and lowers the count by 2.
     */
    private void clearRegisteredLocationsLocally() {
        // Drop server-registered locations; the server's list replaces them
        for (int i = locations.size() - 1; i >= 0; i--) {
            BSLocationModel tmp = locations.get(i);

            if (tmp.isRegisteredOnServer()) {
                locations.remove(i);
                locationCount--;
            }
        }
    }

    /**
     * The server's JSON reply is discarded; only success or failure is passed on.
     */
    public void updateLocationOnServer(final BSLocationModel loc, final CompletionHandler complete) {
        ServerApi.getInstance().updateLocation(loc, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable t) {
                complete.onFailure(t);
            }
        });
    }

    /**
     * Hands the server's JSON result to the caller unchanged.
     */
    public void getSubscriptionsFromServer(BSLocationModel location, final PostCompletionHandler complete) {
        ServerApi.getInstance().getSubscriptions(location, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                complete.onSuccess(results);
            }

            @Override
            public void onFailure(Throwable t) {
                complete.onFailure(t);
            }
        });
    }

    /**
     * Builds one list with the valid, user-enabled device location first (when there is one), then
     * every saved location, and registers them in that order. The local list hides the field of
     * the same name; the log line counts only the field, without the device.
     */
    public void registerLocationsOnServer(final CompletionHandler complete) {
        List<BSAlertsLocationModel> locations = new ArrayList<BSAlertsLocationModel>();
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        if (device != null) {
            Logger.iLog("BSCombo! BSFavLocMgr", "registerLocationsOnServer, device.enabled == true", ApplicationContextManager.getInstance().getAppContext());
            locations.add(device);
        }
        locations.addAll(this.locations);

        Logger.iLog("BSCombo! BSFavLocMgr", "registerLocationsOnServer locations.size: " + this.locations.size(), ApplicationContextManager.getInstance().getAppContext());

        registerLocations(locations, new CompletionHandler() {
            @Override
            public void onSuccess() {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.iLog("BSCombo! BSFavLocMgr", "registerLocationsOnServer failure with error: " + t.getLocalizedMessage() + t.getMessage(), ApplicationContextManager.getInstance().getAppContext());
                complete.onFailure(t);
            }
        });
    }

    /**
     * Works on its own copy, so the caller's list is untouched, and takes one location per call.
     * Registered ones are skipped with no server call; the next starts only after initOnServer
     * succeeds, and the first failure ends the chain. Example: [device unregistered, A registered,
     * B unregistered] inits the device, skips A, inits B, then hits the empty list and succeeds.
     */
    private void registerLocations(final List<BSAlertsLocationModel> alertLocations, final CompletionHandler complete) {
        final ArrayList<BSAlertsLocationModel> locations = new ArrayList<>(alertLocations);

        if (locations.size() == 0) {
            complete.onSuccess();
        } else {
            BSAlertsLocationModel loc = locations.remove(0);
            if (!loc.isRegisteredOnServer()) {
                loc.initOnServer(new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        registerLocations(locations, complete);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        complete.onFailure(t);
                    }
                });
            } else {
                registerLocations(locations, complete);
            }
        }
    }

    /**
     * A new list of the same location objects; adding to or removing from it does not affect the
     * manager.
     */
    public List<BSLocationModel> getLocations() {
        return new ArrayList<BSLocationModel>(locations);
    }

    /**
     * Same entries as getLocations, typed as weather locations.
     */
    public List<BSWeatherLocationModel> getWeatherLocations() {
        return new ArrayList<BSWeatherLocationModel>(locations);
    }

    /**
     * Filters a copy of the list and keeps the stored order.
     */
    public List<BSLocationModel> getUnRegisteredLocations() {
        List<BSLocationModel> results = new ArrayList<BSLocationModel>();
        for (BSLocationModel favLoc : getLocations()) {
            if (!favLoc.isRegisteredOnServer())
                results.add(favLoc);
        }
        return results;
    }

    /**
     * Exact, case-sensitive match; the first match wins and null means none.
     */
    public BSLocationModel getLocationForId(String id) {
        for (BSLocationModel loc : getLocations()) {
            if (loc.getUuid().compareTo(id) == 0)
                return loc;
        }
        return null;
    }

    /**
     * Case-insensitive match used by hasLocation and the addLocation overloads.
     */
    private BSLocationModel getLocationForIdIgnoreCase(String id) {
        for (BSLocationModel loc : getLocations()) {
            if (loc.getUuid().equalsIgnoreCase(id))
                return loc;
        }
        return null;
    }

    /**
     * Exact-case match on the nickname; returns the first match or null.
     */
    public BSLocationModel getLocationForName(String name) {
        for (BSLocationModel loc : getLocations()) {
            if (loc.getNickName().compareTo(name) == 0)
                return loc;
        }
        return null;
    }

    /**
     * Ids in the same order as getLocations.
     */
    public List<String> getLocationIds() {
        List<BSLocationModel> results = getLocations();
        List<String> ids = new ArrayList<String>();
        for (BSLocationModel loc : results) {
            ids.add(loc.getUuid());
        }
        return ids;
    }

    /**
     * Case-insensitive position in the current order, or -1 when absent. Example: for [a, B] and
     * id "b" it returns 1.
     */
    public int getLocationIndex(String id) {
        List<BSLocationModel> results = getLocations();
        for (int i = 0; i < results.size(); i++) {
            BSLocationModel result = results.get(i);
            if (result.getUuid().equalsIgnoreCase(id))
                return i;
        }

        return -1;
    }

    /**
     * The device location goes after the saved ones; an empty set succeeds at once. Otherwise
     * every location becomes a FetchRunnable, run through a SerialExecutor with completeOnCount 1,
     * so the caller hears back once, when the first fetch ends, while the rest keep going.
     */
    public void fetchWeatherForLocations(final CompletionHandler complete) {
        List<BSWeatherLocationModel> weatherLocations = getWeatherLocations();
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();

        if (null != device)
            weatherLocations.add(device);

        if (weatherLocations.size() == 0) {
            complete.onSuccess();
            return;
        }

        List<Callable<Object>> tasks = new ArrayList<>();

        // The serial executor hands the pool only one task at a time, and idle pool threads end
        // on their own.
        ExecutorService ex = Executors.newCachedThreadPool();

        // Both outcomes reach the caller as success.
        CompletionHandler theCompletion = new CompletionHandler() {
            @Override
            public void onSuccess() {
                Logger.iLog("SeqTest", "fetchWeatherForLocations SerialExecutor onSuccess", ApplicationContextManager.getInstance().getAppContext());
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable t) {
                complete.onSuccess();
            }
        };

        // A completeOnCount of 1 makes the handler fire complete at the first finished fetch; see
        // the trace at the handler.
        SerialExecutor executor = new SerialExecutor(ex, 1, theCompletion);

        List<Runnable> fetchTasks = new ArrayList<>();
        for (int i = 0; i < weatherLocations.size(); i++) {
            BSWeatherLocationModel loc = weatherLocations.get(i);
            fetchTasks.add(new FetchRunnable(loc));
        }

        executor.executeAll(fetchTasks);
    }

    /**
     * Refreshes one location's weather and reports to complete. complete is assigned by the
     * SerialExecutor's wrapper just before run, so this must run through that executor.
     */
    private class FetchRunnable implements Runnable {

        BSWeatherLocationModel loc;
        public CompletionHandler complete;

        public FetchRunnable(BSWeatherLocationModel loc) {
            this.loc = loc;
        }

        @Override
        public void run() {
            Logger.iLog("SeqTest", "Starting " + loc.getNickName(), ApplicationContextManager.getInstance().getAppContext());
            loc.refreshWeatherData(true, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    Logger.iLog("SeqTest", "Ending " + loc.getNickName(), ApplicationContextManager.getInstance().getAppContext());
                    complete.onSuccess();
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.iLog("SeqTest", "Ending " + loc.getNickName(), ApplicationContextManager.getInstance().getAppContext());
                    complete.onFailure(t);
                }
            });
        }
    }

    /**
     * Queues wrapped tasks and hands them to the backing executor one at a time: a task is
     * scheduled only when none is active, or from handler after the running fetch reports back.
     * completeOnCount picks when complete fires: with -1 it fires at the completion that finds the
     * queue empty, with a positive n at the nth completion.
     */
    private class SerialExecutor implements Executor {
        final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
        final Executor executor;
        /**
         * The task last given to the backing executor; scheduleNext sets it to null when the queue
         * is empty.
         */
        Runnable active;
        /**
         * Counts finished tasks, with failures counted like successes.
         */
        int numCompleted;
        int completeOnCount;
        boolean calledComplete = false;
        CompletionHandler complete;

        SerialExecutor(Executor executor, int completeOnCount, CompletionHandler complete) {
            this.executor = executor;
            this.complete = complete;
            this.completeOnCount = completeOnCount;
            this.numCompleted = 0;
        }

        /**
         * Each wrapper gives a FetchRunnable the shared handler before running it, so the fetch's
         * own callback moves the queue on. The first task starts only when nothing is active.
         */
        public synchronized void executeAll(List<Runnable> commands) {
            for (int i = 0; i < commands.size(); i++) {
                final Runnable r = commands.get(i);

                tasks.add(new Runnable() {
                    @Override
                    public void run() {
                        if (r instanceof FetchRunnable)
                            ((FetchRunnable) r).complete = handler;
                        r.run();
                    }
                });
            }

            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Queues one task with the same wrapping as executeAll.
         */
        @Override
        public synchronized void execute(final Runnable r) {
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    if (r instanceof FetchRunnable)
                        ((FetchRunnable) r).complete = handler;
                    r.run();
                }
            });

            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Trace for three tasks with completeOnCount 1: task 1 ends, count 1, two queued, so the
         * second branch fires complete and schedules task 2. Task 2 ends, count 2, and task 3 is
         * scheduled. Task 3 ends, count 3, queue empty but 3 is not 1, so the last branch polls
         * nothing. complete fires once. With a single task, the first branch fires.
         */
        CompletionHandler handler = new CompletionHandler() {
            @Override
            public void onSuccess() {
                numCompleted++;
                Logger.iLog("SeqTest", "Fetch for location complete.", ApplicationContextManager.getInstance().getAppContext());
                Logger.iLog("SeqTest", "tasks size: " + tasks.size() + ", completeOnCount: " + completeOnCount + ", numCompleted: " + numCompleted, ApplicationContextManager.getInstance().getAppContext());
                if (tasks.size() == 0 && (completeOnCount == -1 || numCompleted == completeOnCount)) {
                    complete.onSuccess();
                } else if (numCompleted == completeOnCount) {
                    Logger.iLog("SeqTest", "numCompleted == completeOnCount", ApplicationContextManager.getInstance().getAppContext());
                    complete.onSuccess();
                    scheduleNext();
                } else {
                    scheduleNext();
                }
            }

            // Failures are handled like successes, so one failed fetch does not stop the queue.
            @Override
            public void onFailure(Throwable t) {
                onSuccess();
            }
        };

        /**
         * Starts the queue head, or marks the executor idle when the queue is empty.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }
    }

    /**
     * The head is the location being fetched; it stays queued until its fetch succeeds.
     */
    private List<BSWeatherLocationModel> fetchQueue = new ArrayList<>();
    /**
     * True while the head is being fetched; new requests then only append.
     */
    private boolean fetching = false;

    /**
     * Appends the location and starts the head only when idle; otherwise the running chain reaches
     * it later through continueFetching.
     */
    private void fetchWeatherForLocation(final BSWeatherLocationModel loc) {
        fetchQueue.add(loc);
        if (!fetching) {
            BSWeatherLocationModel nextToFetch = fetchQueue.get(0);
            fetching = true;
            Logger.iLog("BSCombo! BSFavLocMgr", "fetchWeatherForLocation. Coord: " + loc.getCoordinate(), ApplicationContextManager.getInstance().getAppContext());
            nextToFetch.refreshWeatherData(true, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    continueFetching();
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }
    }

    /**
     * Called after a successful fetch: drops the finished head, then starts the next one or clears
     * fetching when none are left.
     */
    private void continueFetching() {
        if (fetchQueue.size() > 0) {
            fetchQueue.remove(0);
            if (fetchQueue.size() > 0) {
                BSWeatherLocationModel nextToFetch = fetchQueue.get(0);
                fetching = true;
                Logger.iLog("BSCombo! BSFavLocMgr", "continueFetching. Coord: " + nextToFetch.getCoordinate(), ApplicationContextManager.getInstance().getAppContext());
                nextToFetch.refreshWeatherData(true, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        continueFetching();
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            } else {
                fetching = false;
            }
        } else {
            fetching = false;
        }
    }

    /**
     * Shape of the stored record: a version tag, the location list as its own JSON string, and the
     * count. loadLatest reads the same shape.
     */
    private class SaveDataObject implements Serializable {
        public String version;
        public String locations;
        public int locationCount;
    }

    /**
     * With no app context nothing is written. Each call starts a new thread with a copy taken now;
     * an older thread still running is interrupted and, if it has not yet reached its write, skips
     * it.
     */
    public void save() {
        Context appContext = ApplicationContextManager.getInstance().getAppContext();

        if (appContext == null)
            return;

        if (savingThread != null && savingThread.isAlive()) {
            Logger.iLog("FavMgr SAVING", "Interrupting current save for new request.", appContext);
            savingThread.interrupt();
        }

        savingThread = new SavingThread(appContext);
        savingThread.start();
    }

    /**
     * A one-shot writer: each save() makes one, and it serializes, commits and ends.
     */
    private class SavingThread extends Thread {

        Context myContext;
        List<BSLocationModel> snapshot = getLocations();

        public SavingThread(Context _context) {
            myContext = _context;
        }

        @Override
        public void run() {
            // One save writes at a time, and a save that a newer one has replaced writes nothing: an interrupted
            // older save could otherwise write its older list after the newer one.
            synchronized (BSFavLocManager.this) {
                if (savingThread == this) {
                    write();
                }
            }
        }

        /**
         * Serializes the list with a custom serializer for BSFavoriteLocationModel, keeping null
         * fields, wraps it in a SaveDataObject and commits it under the key loadLatest reads.
         * commit() blocks until written, here on the saving thread. An exception before the commit
         * leaves the stored record as it was.
         */
        private void write() {
            try {
                Logger.iLog("FavMgr SAVING", "Starting Save - list is " + locations.size() + " with a count of " + locationCount, myContext);
                GsonBuilder builder = new GsonBuilder();

                builder.serializeNulls();
                Type type = new TypeToken<List<BSFavoriteLocationModel>>() {
                }.getType();
                builder.registerTypeAdapter(BSFavoriteLocationModel.class, new BSFavoriteLocationModel.BSLocationModelSerializer());

                Gson gson = builder.create();
                // The list was copied with getLocations() on the thread that called save(), so the
                // writer thread iterates a snapshot rather than the live list.
                String locs = gson.toJson(snapshot, type);

                SaveDataObject saveData = new SaveDataObject();
                saveData.version = "1.0";
                saveData.locations = locs;
                saveData.locationCount = locationCount;

                Type objtype = new TypeToken<SaveDataObject>() {
                }.getType();
                String writeObj = gson.toJson(saveData, objtype);

                SharedPreferences settings = myContext.getSharedPreferences("BaronFavLocations_v2", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("locations_v2", writeObj);
                editor.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts legacy models into the current list, saves it, then may sync with the server. Any
     * exception in the synchronous part goes to the handler as a failure.
     */
    public void loadLegacy(final Context myContext, final CompletionHandler completionHandler) {
        if (loaded) {
            completionHandler.onSuccess();
            return;
        }
        try {
            Logger.iLog("BSCombo! BSFavLocMgr", "V2 not found, beginning load of legacy SDK locations", myContext);

            LegacyLocationLoader legacyLocsLoader = new LegacyLocationLoader();
            legacyLocsLoader.load_v1_models(myContext);
            List<BSLocationModel> mergedLocations = new ArrayList<BSLocationModel>();

            if (null != legacyLocsLoader.locations) {
                Logger.iLog("BSCombo! BSFavLocMgr", "Legacy SDK found " + legacyLocsLoader.locations.size() + " locations", myContext);

                for (int j = 0; j < legacyLocsLoader.locations.size(); j++) {
                    BSLocationModel_v1 legacyLocation = legacyLocsLoader.locations.get(j);
                    Logger.iLog("BSCombo! BSFavLocMgr", "Legacy location found with locationId of:  " + legacyLocation.locationId, myContext);
                    // Legacy "device" and "mobile" entries, in any case, are not converted.
                    if (!legacyLocation.locationId.equalsIgnoreCase("device") && !legacyLocation.locationId.equalsIgnoreCase("mobile")) {
                        BSFavoriteLocationModel convertedLocation = new BSFavoriteLocationModel(legacyLocation);
                        mergedLocations.add(convertedLocation);
                    }
                }
            } else {
                Logger.iLog("BSCombo! BSFavLocMgr", "Legacy SDK found . legacyLocsLoader.locations is empty", myContext);
            }

            // Replaces the list outright; loaded is set and the list saved before any server step,
            // so a later merge or register failure still leaves loaded true and the converted list
            // stored.
            locations = new ArrayList<>(mergedLocations);
            locationCount = locations.size();
            loaded = true;
            this.save();

            Logger.iLog("BSCombo! BSFavLocMgr", "Beginning load of legacy alert locations", myContext);
            // The server steps run only when the legacy alerts loader returns true: merge, then
            // register, then save again so the registration results are stored.
            if (new LegacyAlertsLoader().load(myContext)) {
                Logger.iLog("BSCombo! BSFavLocMgr", "Attempting to merge locations from server. Current location count: " + locations.size(), myContext);
                mergeLocationsFromServer(myContext, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        Logger.iLog("BSCombo! BSFavLocMgr", "Merge locations successful. Current location count: " + locations.size(), myContext);
                        for (int i = 0; i < locations.size(); i++) {
                            BSLocationModel favLocation = locations.get(i);
                            Logger.iLog("BSCombo! BSFavLocMgr", "Merged location found with locationId of:  " + favLocation.getUuid(), myContext);
                        }

                        Logger.iLog("BSCombo! BSFavLocMgr", "Attempting to register locations on server. Current unregistered count: " + getUnRegisteredLocations().size(), myContext);
                        BSFavLocManager.getInstance().registerLocationsOnServer(new CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                Logger.iLog("BSCombo! BSFavLocMgr", "Registered locations successful", myContext);

                                save();
                                completionHandler.onSuccess();
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Logger.iLog("BSCombo! BSFavLocMgr", "Registered locations failure: " + t.getMessage() + t.getCause(), myContext);
                                completionHandler.onFailure(t);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Logger.iLog("BSCombo! BSFavLocMgr", "Merge locations failure: " + t.getMessage() + t.getCause(), myContext);
                        completionHandler.onFailure(t);
                    }
                });
            } else {
                completionHandler.onSuccess();
            }
        } catch (Exception e) {
            Logger.iLog("BSCombo! LOADING EXCEP", "Done Loading - " + e.toString(), myContext);
            completionHandler.onFailure(e);
        }
    }

    /**
     * Order: already loaded succeeds; a stored record read by loadLatest succeeds; otherwise the
     * legacy path decides. With no app context loadLatest reports true, so this succeeds without
     * reading anything and loaded stays false.
     */
    public void load(final CompletionHandler completionHandler) {
        if (loaded) {
            completionHandler.onSuccess();
            return;
        }

        if (!loadLatest()) {
            Context myContext = ApplicationContextManager.getInstance().getAppContext();
            if (myContext != null) {
                loadLegacy(myContext, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        completionHandler.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        completionHandler.onFailure(t);
                    }
                });
            }
        } else {
            completionHandler.onSuccess();
        }
    }

    /**
     * Reports true when there is no app context, so load() does not try the legacy path.
     */
    private boolean loadLatest() {
        Context myContext = ApplicationContextManager.getInstance().getAppContext();

        if (myContext != null)
            return loadLatest(myContext);

        return true;
    }

    /**
     * Returns true when a record was read, or at once when a load is already in progress; returns
     * false when there is no record, the list is null, or an exception is thrown, so load() falls
     * back to legacy. Each of these returns clears loading except the early one, which leaves the
     * flag set by the load already running.
     */
    private boolean loadLatest(final Context myContext) {
        if (loading) return true;

        loading = true;
        try {
            Logger.iLog("BSCombo! BSFavLocMgr", "Starting to load V2", myContext);
            SharedPreferences settings = myContext.getSharedPreferences("BaronFavLocations_v2", Context.MODE_PRIVATE);
            String readObj = settings.getString("locations_v2", null);

            if (readObj != null) {
                Logger.iLog("BSCombo! BSFavLocMgr", "V2 found, beginning load", myContext);
                JsonDeserializer<BSFavoriteLocationModel> des = new JsonDeserializer<BSFavoriteLocationModel>() {
                    @Override
                    public BSFavoriteLocationModel deserialize(
                            JsonElement json,
                            Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
                        JsonObject obj = json.getAsJsonObject();
                        return new BSFavoriteLocationModel(obj, context);
                    }
                };

                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(BSFavoriteLocationModel.class, des);
                Gson gson = builder.create();

                // This parses only the wrapper; its locations field is still a JSON string.
                SaveDataObject saveData = gson.fromJson(readObj, SaveDataObject.class);

                Type datatype = new TypeToken<List<BSFavoriteLocationModel>>() {
                }.getType();
                // The location list is stored as a JSON string nested inside the save object, so
                // it is parsed twice: once for the wrapper, then this string as a list. A null
                // result means a stored record with no location list; it is reported as not
                // found, so load() goes on to the legacy path.
                List<BSFavoriteLocationModel> locs = gson.fromJson(saveData.locations, datatype);
                if (null == locs) {
                    loaded = false;
                    loading = false;
                    return false;
                }
                // Collections.sort uses the models' natural ordering, so the list in memory
                // follows that ordering rather than the stored order.
                Collections.sort(locs);

                locations = new ArrayList<>(locs);

                // Example: a stored count of 2 with 3 parsed locations becomes 3; a stored count
                // of 5 with 3 stays 5, and hasLocationCountMismatch then reports true.
                locationCount = saveData.locationCount;
                if (locations.size() > locationCount)
                    locationCount = locations.size();

                boolean requiresSave = false;
                for (int i = 0; i < locations.size(); i++) {
                    BSLocationModel location = locations.get(i);
                    if (null != location.getUuid() && null != location.getActualName())
                        Logger.iLog("BSCombo! loadLatest", "location: " + location.getActualName() + " with uuid of: " + location.getUuid(), myContext);

                    // Ids for which Util.stringContainsNCharacters(uuid, '-', 4) is false get a
                    // new id from Util; null ids are left alone. One save follows the loop when
                    // any id changed.
                    if (null != location.getUuid() && !Util.stringContainsNCharacters(location.getUuid(), '-', 4)) {
                        location.setUuid(Util.generatedRandomUUID());
                        requiresSave = true;
                    }
                }
                if (requiresSave)
                    this.save();

                Logger.iLog("BSCombo! LOADING", "Done Loading - " + locations.size(), myContext);

                loaded = true;
                loading = false;
                return true;
            }
        } catch (Exception e) {
            Logger.iLog("BSCombo! LOADING EXCEP", "Done Loading - " + e.toString(), myContext);
        }

        loading = false;
        return false;
    }

    /**
     * True once a stored or legacy list has been read.
     */
    public boolean hasLoaded() {
        return loaded;
    }

    /**
     * Forwards the tap to every registered listener, walking the live listener list rather than a
     * copy.
     */
    public void alertTapped(BSLocationModel loc) {
        for (BSFavLocManagerListener listener : locationListeners)
            listener.alertTappedForLocation(loc);
    }
}
