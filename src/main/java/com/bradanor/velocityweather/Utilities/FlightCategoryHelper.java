package com.bradanor.velocityweather.Utilities;

import com.bradanor.velocityweather.Core.Models.Observation.Condition;

/**
 * The flight category of an observation, from the lower of its visibility and ceiling classes
 * (LIFR below 1 mile or 500 ft, IFR below 3 miles or 1000 ft, MVFR up to 5 miles or 3000 ft).
 * A value of 0 or less means "not reported" and limits nothing.
 */
public final class FlightCategoryHelper {

    private FlightCategoryHelper() {
    }

    public static int getFlightCategory(double visibilityMiles, double ceilingHundredsFt) {
        int byVisibility = visibilityMiles <= 0 ? Condition.VFR
                : visibilityMiles < 1 ? Condition.LIFR
                : visibilityMiles < 3 ? Condition.IFR
                : visibilityMiles <= 5 ? Condition.MVFR : Condition.VFR;
        int byCeiling = ceilingHundredsFt <= 0 ? Condition.VFR
                : ceilingHundredsFt < 5 ? Condition.LIFR
                : ceilingHundredsFt < 10 ? Condition.IFR
                : ceilingHundredsFt <= 30 ? Condition.MVFR : Condition.VFR;
        return Math.max(byVisibility, byCeiling);
    }
}
