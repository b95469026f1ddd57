package com.bradanor.velocityweather.Core;

import java.util.Locale;
import java.util.Objects;

/**
 * A value with the units that the API sent it in. getValue and getDescription convert it to the
 * metric or the imperial unit asked for, following SDKConfiguration.measurementSystem.
 */
public class DataValue
{
    private final double value;
    private final String units;

    private DataValue(double value, String units)
    {
        this.value = value;
        this.units = units;
    }

    /**
     * Returns null when the value is not a number, so parsers can leave missing values out.
     */
    public static DataValue build(double value, String units)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return null;
        }
        return new DataValue(value, units);
    }

    public double getSourceValue()
    {
        return value;
    }

    public String getUnits()
    {
        return units;
    }

    /**
     * The value in metricUnit or imperialUnit, whichever the measurement system picks. A value whose
     * units are unknown or of another kind is returned as sent.
     */
    public double getValue(Units metricUnit, Units imperialUnit)
    {
        Units source = Units.fromName(units);
        if (source == null)
        {
            return value;
        }
        return source.convert(value, targetUnit(metricUnit, imperialUnit));
    }

    public String getDescription()
    {
        Units source = Units.fromName(units);
        return describe(value, source != null ? source.getDescription() : units);
    }

    public String getDescription(Units metricUnit, Units imperialUnit)
    {
        Units source = Units.fromName(units);
        if (source == null)
        {
            return getDescription();
        }
        Units target = targetUnit(metricUnit, imperialUnit);
        return describe(source.convert(value, target), target.getDescription());
    }

    private static Units targetUnit(Units metricUnit, Units imperialUnit)
    {
        return SDKConfiguration.measurementSystem == SDKConfiguration.Measurement.Metric ? metricUnit : imperialUnit;
    }

    private static String describe(double value, String units)
    {
        String number = value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
        if (units == null || units.isEmpty())
        {
            return number;
        }
        // Degrees and percent are written against the number, other units after a space.
        return units.startsWith("°") || units.equals("%") ? number + units : number + " " + units;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof DataValue)) return false;
        DataValue that = (DataValue) o;
        return Double.compare(that.value, value) == 0 && Objects.equals(units, that.units);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(value, units);
    }

    @Override
    public String toString()
    {
        return getDescription();
    }
}
