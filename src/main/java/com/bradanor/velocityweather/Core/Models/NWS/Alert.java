/*
 * Holds the text form of a weather alert: code, type, text and an end time kept as a string, each
 * checked through Preconditions. All four fields take part in both equals and hashCode.
 */
package com.bradanor.velocityweather.Core.Models.NWS;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Objects;

public final class Alert extends APIModel
{
    public final String code;
    public final String text;
    public final String type;
    public final String validEnd;

    public Alert(String code, String type, String text, String validEnd)
    {
        this.code = Preconditions.checkNotNull(code, "code cannot be null");
        this.type = Preconditions.checkNotNull(type, "type cannot be null");
        this.text = Preconditions.checkNotNull(text, "text cannot be null");
        this.validEnd = Preconditions.checkNotNull(validEnd, "validEnd cannot be null");
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Alert alert = (Alert) o;

        // Returns false at the first field that differs. Equal alerts agree on the same four
        // fields that hashCode combines.
        return !(!Objects.equals(code, alert.code) || !Objects.equals(type, alert.type) || !Objects.equals(text, alert.text) || !Objects.equals(validEnd, alert.validEnd));
    }

    @Override
    public final int hashCode() { return Objects.hash(code, type, text, validEnd); }
}
