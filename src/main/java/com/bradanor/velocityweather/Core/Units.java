package com.bradanor.velocityweather.Core;

import java.util.Locale;

/**
 * Units that values can be shown in. Each unit knows its kind (temperature, length, speed,
 * pressure), how to reach the kind's base unit (value * factor + offset) and the names that the
 * API gives it.
 */
public enum Units
{
    Celsius("°C", "temperature", 1, 0, "C", "celsius", "degc"),
    Fahrenheit("°F", "temperature", 5.0 / 9.0, -32 * 5.0 / 9.0, "F", "fahrenheit", "degf"),
    Meter("m", "length", 1, 0, "m", "meter", "meters"),
    Foot("ft", "length", 0.3048, 0, "ft", "foot", "feet"),
    Kilometer("km", "length", 1000, 0, "km", "kilometer", "kilometers"),
    Mile("mi", "length", 1609.344, 0, "mi", "mile", "miles"),
    MeterPerSecond("m/s", "speed", 1, 0, "m/s", "mps"),
    MilePerHour("mph", "speed", 0.44704, 0, "mph", "mi/h"),
    KilometerPerHour("km/h", "speed", 1 / 3.6, 0, "km/h", "kph"),
    Hectopascal("hPa", "pressure", 1, 0, "hPa", "mb", "mbar", "millibar"),
    InchMercury("inHg", "pressure", 33.8639, 0, "inHg", "in hg");

    private final String description;
    private final String kind;
    private final double factor;
    private final double offset;
    private final String[] names;

    Units(String description, String kind, double factor, double offset, String... names)
    {
        this.description = description;
        this.kind = kind;
        this.factor = factor;
        this.offset = offset;
        this.names = names;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The unit that the API names, or null when the name is not one of the known units.
     */
    static Units fromName(String name)
    {
        if (name == null)
        {
            return null;
        }
        String lower = name.trim().toLowerCase(Locale.US);
        for (Units unit : values())
        {
            for (String known : unit.names)
            {
                if (known.toLowerCase(Locale.US).equals(lower))
                {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Converts a value of this unit into the given unit; values of another kind stay unchanged.
     */
    double convert(double value, Units to)
    {
        if (to == this || !kind.equals(to.kind))
        {
            return value;
        }
        double base = value * factor + offset;
        return (base - to.offset) / to.factor;
    }
}
