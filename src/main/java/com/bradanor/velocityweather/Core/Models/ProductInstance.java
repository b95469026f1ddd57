package com.bradanor.velocityweather.Core.Models;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * An immutable pair of product time and creation time, holding both the ISO strings and the parsed
 * date.
 */
public final class ProductInstance extends APIModel {
    /**
     * The time of the product instance, formatted as a GMT Date converted to the ISO format.  Ex. 2015-03-11T00:30:00Z.
     */
    public final String time;
    /**
     * The created time of the product instance, formatted as a GMT Date converted to the ISO format.  Ex. 2015-03-11T00:30:00Z.
     */
    public final String created;
    /**
     * The time for this product instance as a date object IN GMT.
     */
    public final Date date;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own. It is pinned to GMT so
     * that the literal 'Z' suffix means UTC.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {

        @Override protected SimpleDateFormat initialValue() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf;
        }
    };

    public ProductInstance(String date, String createdDate) throws ParseException {
        time = Preconditions.checkNotNull(date, "time cannot be null");
        created = Preconditions.checkNotNull(createdDate, "created cannot be null");
        // Only time is parsed. created is kept unparsed, so a malformed created string is
        // accepted.
        this.date = dateFormat.get().parse(time);
    }
    public ProductInstance(Date time, Date createdDate) {
        Preconditions.checkNotNull(time, "time cannot be null");
        Preconditions.checkNotNull(createdDate, "created cannot be null");
        date = time;
        // Seconds precision is kept, so milliseconds in date are dropped from time but still take
        // part in equals through date.
        this.time = dateFormat.get().format(date);
        created = dateFormat.get().format(createdDate);
    }

    @SuppressWarnings("deprecation")
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ProductInstance.class != o.getClass()) return false;
        ProductInstance that = (ProductInstance) o;
        return Objects.equals(this.time, that.time)
                && Objects.equals(this.date, that.date)
                && Objects.equals(this.created, that.created);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, date, created);
    }

    @Override
    public String toString() {
        return "ProductInstance{" +
              time + ", " +
                created +
          '}';
    }
}
