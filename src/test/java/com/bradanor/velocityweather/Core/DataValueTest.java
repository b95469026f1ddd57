/*
 * Checks that DataValue returns readings in the unit of the globally set measurement system. Under
 * Metric, getValue uses its first unit argument; under Imperial, it uses the second. Readings of
 * an unrelated kind, or in an unknown unit, come back as sent. The measurement system is a static
 * field, so each test sets it before asserting.
 */
package com.bradanor.velocityweather.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class DataValueTest {

    @After
    public void restoreMeasurementSystem() {
        // measurementSystem is static, so it is reset after every test to keep one test's setting
        // from reaching the next.
        SDKConfiguration.measurementSystem = SDKConfiguration.Measurement.Imperial;
    }

    @Test
    public void convertsToTheUnitOfTheMeasurementSystem() {
        DataValue temperature = DataValue.build(20, "C");
        DataValue wind = DataValue.build(10, "m/s");

        SDKConfiguration.measurementSystem = SDKConfiguration.Measurement.Imperial;
        // 20 °C × 9/5 + 32 = 68 °F.
        assertEquals(68, temperature.getValue(Units.Celsius, Units.Fahrenheit), 1e-9);
        // 10 m/s is 36 km/h, and 36 / 1.609344 ≈ 22.369 mph.
        assertEquals(22.369, wind.getValue(Units.KilometerPerHour, Units.MilePerHour), 1e-3);
        assertEquals("68°F", temperature.getDescription(Units.Celsius, Units.Fahrenheit));

        SDKConfiguration.measurementSystem = SDKConfiguration.Measurement.Metric;
        assertEquals(20, temperature.getValue(Units.Celsius, Units.Fahrenheit), 1e-9);
        assertEquals(36, wind.getValue(Units.KilometerPerHour, Units.MilePerHour), 1e-9);
        // Both unit arguments are inches of mercury here, and 33.8639 hPa is one inch.
        assertEquals(1.0, DataValue.build(33.8639, "hPa").getValue(Units.InchMercury, Units.InchMercury), 1e-9);
    }

    @Test
    public void unknownOrOtherKindsOfUnitsStayAsSentAndNaNIsNoValue() {
        SDKConfiguration.measurementSystem = SDKConfiguration.Measurement.Metric;
        // dBZ is not a temperature unit, so the value comes back unchanged.
        assertEquals(55, DataValue.build(55, "dBZ").getValue(Units.Celsius, Units.Fahrenheit), 1e-9);
        // A speed requested in temperature units stays in m/s.
        assertEquals(12, DataValue.build(12, "m/s").getValue(Units.Celsius, Units.Fahrenheit), 1e-9);
        assertEquals("40%", DataValue.build(40, "%").getDescription());
        // build returns null instead of a value holding NaN.
        assertNull(DataValue.build(Double.NaN, "C"));
    }
}
