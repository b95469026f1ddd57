package com.calvabex.stations;

/**
 * A radio station of the station directory, as the stations feed gives it (JSON keys are the field
 * names). A station that streams through Triton has its Triton data.
 */
public class Station {
    private int whizId;
    private String handleId;
    private String displayName;
    private String description;
    private String iconUrl;
    private String streamUrlAndroid;
    private Triton triton;

    public static class Triton {
        private String broadcasterId;
        private String mount;
        private String stationId;

        public String getBroadcasterId() {
            return broadcasterId;
        }

        public String getMount() {
            return mount;
        }

        public String getStationId() {
            return stationId;
        }
    }

    /**
     * The publication the station belongs to.
     */
    public int getWhizId() {
        return whizId;
    }

    public String getHandleId() {
        return handleId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getStreamUrlAndroid() {
        return streamUrlAndroid;
    }

    public Triton getTriton() {
        return triton;
    }
}
