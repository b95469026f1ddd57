/*
 * Builds requests for tropical-storm report products (hurricane hunter data, spaghetti plots,
 * forecast cones, track histories and combined cyclones), each either for all regions or for the
 * "us" region. The public getters pass a region, null or "us", and a max age to private factories.
 * The factories reject negative ages, form a path under reports/tropical with buildPath and pair
 * it with that product's parser. The cyclone product has no path of its own:
 * TropicalCycloneProductRequest runs the cone and history requests on a background thread, waits
 * for both and merges their items by storm name.
 */
package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterArray;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecast;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecastArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCycloneArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistory;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistoryArray;
import com.bradanor.velocityweather.Core.Parsers.Tropical.HurricaneHunterParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.SpaghettiPlotParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneConeParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneHistoryParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.bradanor.velocityweather.Utilities.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class APITropical extends APIBase {

    /**
     * Zero is accepted and only a negative age throws. For region "us" and maxage 30 the request
     * targets reports/tropical/cone_forecast/us/all.json with max_age set to "30".
     */
    private TextProductRequest<TropicalConeForecastArray> coneForecastRequest(String region, int maxage) {
        if (maxage < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        String path = buildPath("cone_forecast", region);

        APIParameters params = new APIParameters();
        params.put("max_age", Integer.toString(maxage));

        return new TextProductRequest<>(path, params, new TropicalCycloneConeParser());
    }

    /**
     * No path is built here, because the nested request's constructor creates its own cone and
     * history requests, and those repeat this same age check.
     */
    private TextProductRequest<TropicalCycloneArray> cycloneRequest(String region, int maxage) {
        if (maxage < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        return new TropicalCycloneProductRequest(region, maxage);
    }

    private TextProductRequest<TropicalHistoryArray> historyRequest(String region, int maxage) {
        if (maxage < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        String path = buildPath("tropical_history", region);

        APIParameters params = new APIParameters();
        params.put("max_age", Integer.toString(maxage));

        return new TextProductRequest<>(path, params, new TropicalCycloneHistoryParser());
    }

    /**
     * The getters without a region pass null, so buildPath leaves the region segment out and the
     * request covers all regions.
     */
    public TextProductRequest<HurricaneHunterArray> getHurricaneHunters(int maxage) {
        return hurricaneHunterRequest(null, maxage);
    }

    public TextProductRequest<SpaghettiPlotArray> getSpaghettiPlots(int maxage) {
        return spaghettiPlotRequest(null, maxage);
    }

    public TextProductRequest<TropicalConeForecastArray> getTropicalCones(int maxage) {
        return coneForecastRequest(null, maxage);
    }

    public TextProductRequest<TropicalCycloneArray> getTropicalCyclones(int maxage) {
        return cycloneRequest(null, maxage);
    }

    public TextProductRequest<TropicalHistoryArray> getTropicalHistories(int maxage) {
        return historyRequest(null, maxage);
    }

    /**
     * The US getters pass "us", which buildPath inserts as an extra path segment before all.json.
     */
    public TextProductRequest<HurricaneHunterArray> getUSHurricaneHunters(int maxage) {
        return hurricaneHunterRequest("us", maxage);
    }

    public TextProductRequest<SpaghettiPlotArray> getUSSpaghettiPlots(int maxage) {
        return spaghettiPlotRequest("us", maxage);
    }


    public TextProductRequest<TropicalConeForecastArray> getUSTropicalCones(int maxage) {
        return coneForecastRequest("us", maxage);
    }

    public TextProductRequest<TropicalCycloneArray> getUSTropicalCyclones(int maxage) {
        return cycloneRequest("us", maxage);
    }

    public TextProductRequest<TropicalHistoryArray> getUSTropicalHistories(int maxage) {
        return historyRequest("us", maxage);
    }

    /**
     * The hurricane hunter and spaghetti plot factories have the same shape as the cone and
     * history factories and differ only in the product segment and the parser.
     */
    private TextProductRequest<HurricaneHunterArray> hurricaneHunterRequest(String region, int maxage) {
        if (maxage < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        String path = buildPath("hurricane_hunter", region);

        APIParameters params = new APIParameters();
        params.put("max_age", Integer.toString(maxage));

        return new TextProductRequest<>(path, params, new HurricaneHunterParser());
    }

    private TextProductRequest<SpaghettiPlotArray> spaghettiPlotRequest(String region, int maxage) {
        if (maxage < 0) {
            throw new IllegalArgumentException("maxAge can't be < 0 ");
        }

        String path = buildPath("spaghetti_plot", region);

        APIParameters params = new APIParameters();
        params.put("max_age", Integer.toString(maxage));

        return new TextProductRequest<>(path, params, new SpaghettiPlotParser());
    }

    /**
     * With product "spaghetti_plot", a region that TextUtils.isEmpty accepts gives
     * reports/tropical/spaghetti_plot/all.json, and region "us" gives
     * reports/tropical/spaghetti_plot/us/all.json.
     */
    private static String buildPath(String product, String region) {
        return TextUtils.isEmpty(region) ?
                "reports/tropical/" + product + "/all.json" :
                "reports/tropical/" + product + "/" + region + "/all.json";
    }

    /**
     * This is an inner, non-static class, so its constructor can call the outer class's private
     * cone and history factories.
     */
    @SuppressWarnings("ConstantConditions")
    public class TropicalCycloneProductRequest extends TextProductRequest<TropicalCycloneArray> {
        /**
         * A new holder is made for each fetch and shared by both callbacks. It is read only after
         * the latch reaches zero.
         */
        class ResponseHolder {
            TropicalHistoryArray histories = new TropicalHistoryArray();
            TropicalConeForecastArray cones = new TropicalConeForecastArray();
            Error error;
        }

        /**
         * The sub-requests are built once in the constructor and reused by every executeAsync and
         * cancel call on this object.
         */
        TextProductRequest<TropicalConeForecastArray> coneRequest;
        TextProductRequest<TropicalHistoryArray> historyRequest;

        public TropicalCycloneProductRequest(String region, int maxage) {
            // The base request gets a fixed name, no parameters and a cone parser. Execution is
            // overridden below, so results come from the two sub-requests instead.
            super("tropicalCyclone", null, new TropicalCycloneConeParser());

            coneRequest = coneForecastRequest(region, maxage);
            historyRequest = historyRequest(region, maxage);
        }

        private void fetchAndMerge(final APICallback callback) {
            final ResponseHolder holder = new ResponseHolder();
            // The count of two matches the two sub-requests. Each callback counts down once, on
            // either success or error, so await returns once both have answered.
            final CountDownLatch latch = new CountDownLatch(2);

            // Both requests are started before the wait, so they run at the same time rather than
            // one after the other.
            coneRequest.executeAsync(new APICallback<TropicalConeForecastArray>() {
                @Override
                public void onResponse(TropicalConeForecastArray result) {
                    holder.cones.addAll(result);
                    latch.countDown();
                }

                @Override
                public void onError(Error error) {
                    // If both sub-requests fail, the error written last is the one reported.
                    holder.error = error;
                    latch.countDown();
                }
            });

            historyRequest.executeAsync(new APICallback<TropicalHistoryArray>() {
                @Override
                public void onResponse(TropicalHistoryArray result) {
                    holder.histories.addAll(result);
                    latch.countDown();
                }

                @Override
                public void onError(Error error) {
                    holder.error = error;
                    latch.countDown();
                }
            });

            // Wait until both the cone and the history requests have finished
            try {
                // Work done before countDown happens-before the return from await, so both
                // callbacks' writes to holder are visible on this thread.
                latch.await();
            } catch (InterruptedException e) {
                // On interruption the stack trace is printed, and the method goes on to merge
                // whatever the holder contains.
                e.printStackTrace();
            }

            // The merge runs even when an error is about to be reported, and in that case its
            // result is not delivered.
            APIList product = merge(holder.cones, holder.histories);
            // The result (possibly empty, in a quiet season) is delivered only when neither
            // request failed. Any error wins over partial data.
            if (holder.error == null) {
                handleResult(callback, product);
            } else if (holder != null && holder.error != null) {
                handleError(callback, holder.error);
            }
        }

        @Override
        public void cancel() {
            coneRequest.cancel();
            historyRequest.cancel();
        }

        @Override
        public void executeAsync(final APICallback<TropicalCycloneArray> callback) {
            // fetchAndMerge blocks on the latch, so each call gets a new thread. handleResult or
            // handleError is then called from that thread, not the caller's.
            new Thread(() -> {
                TropicalCycloneProductRequest.this.fetchAndMerge(callback);
            }).start();
        }

        /**
         * The merge pairs cones and histories that share a name. For example, cones A and B with
         * histories B and C give names [A, B, C]: A is built from its cone only, B from both, and
         * C from its history only, so three cyclones result.
         */
        private TropicalCycloneArray merge(TropicalConeForecastArray cones, TropicalHistoryArray histories) {
            Preconditions.checkNotNull(cones, "cones cannot be null");
            Preconditions.checkNotNull(histories, "histories cannot be null");

            TropicalCycloneArray cyclones = new TropicalCycloneArray();

            // The list keeps first-seen order, cone names before history-only names, and that
            // order sets the order of the returned cyclones.
            List<String> names = new ArrayList<>();

            for (TropicalConeForecast tcc : cones) {
                // Duplicate cone names are added only once, so each name gives one cyclone.
                if (!names.contains(tcc.name)) {
                    names.add(tcc.name);
                }
            }

            for (TropicalHistory history : histories) {
                if (!names.contains(history.name)) {
                    names.add(history.name);
                }
            }

            for (String name : names) {
                // Each name is looked up in both arrays. A name missing from one side leaves that
                // variable null, which picks the constructor below.
                TropicalConeForecast tcc = cones.getTropicalConeForecast(name);
                TropicalHistory history = histories.getTropicalHistory(name);

                if (tcc != null && history != null) {
                    cyclones.add(new TropicalCyclone(history, tcc));
                } else if (tcc != null) {
                    cyclones.add(new TropicalCyclone(tcc));
                } else if (history != null) {
                    cyclones.add(new TropicalCyclone(history));
                }
            }

            return cyclones;
        }
    }
}
