// Stand-in for Google Analytics' HitBuilders (play-services-analytics, not served): build the
// parameter map of a hit from what they are given.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        T put(String key, String value) {
            if (value != null) params.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String value) {
            return put("&cd" + index, value);
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            put("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("&el", label);
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder() {
            put("&t", "social");
        }

        public SocialBuilder setNetwork(String network) {
            return put("&sn", network);
        }

        public SocialBuilder setAction(String action) {
            return put("&sa", action);
        }

        public SocialBuilder setTarget(String target) {
            return put("&st", target);
        }
    }
}
