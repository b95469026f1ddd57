package com.bradanor.velocityweather.Utilities;

import java.util.Date;

/**
 * Time between dates.
 */
public final class Duration {

    private Duration() {
    }

    /** The milliseconds between the two dates, whichever comes first. */
    public static long between(Date a, Date b) {
        return Math.abs(b.getTime() - a.getTime());
    }
}
