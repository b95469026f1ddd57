/*
 * Pairs a TimeZone with its offset text, its abbreviation and a DST flag. zoneInfoName is taken
 * from the zone's ID at construction. Equality and hashing use that ID rather than the TimeZone
 * object itself.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Objects;
import java.util.TimeZone;

public final class UTCOffset extends APIModel
{
    public final boolean isDst;
    public final TimeZone timeZone;
    public final String timeZoneAbbreviation;
    public final String utcOffset;
    public final String zoneInfoName;

    public UTCOffset(TimeZone zone, String utcOffset, boolean isDst, String timeZoneAbbreviation)
    {

        timeZone = Preconditions.checkNotNull(zone, "timeZone cannot be null");
        this.utcOffset = Preconditions.checkNotNull(utcOffset, "utcOffset cannot be null");
        this.timeZoneAbbreviation = Preconditions.checkNotNull(timeZoneAbbreviation, "zoneInfoName cannot be null");

        // This line runs only after zone has passed the null check at the top of the constructor.
        zoneInfoName = zone.getID();
        this.isDst = isDst;
    }

    @Override public final boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UTCOffset offset = (UTCOffset) o;

        // Two offsets built from different TimeZone instances with the same ID compare equal when
        // the other fields match. isDst is boxed to go through Objects.equals.
        return !(!Objects.equals(zoneInfoName, offset.zoneInfoName) ||
                !Objects.equals(timeZoneAbbreviation, offset.timeZoneAbbreviation) ||
                !Objects.equals(utcOffset, offset.utcOffset) ||
                !Objects.equals(isDst, offset.isDst));

    }

    @Override public final int hashCode()
    {
        return Objects.hash(timeZoneAbbreviation, zoneInfoName, utcOffset, isDst);
    }
}
