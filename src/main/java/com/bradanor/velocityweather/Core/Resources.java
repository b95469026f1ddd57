/*
 * Holds static tables from codes to ARGB colours that map layers draw with, and returns the buoy
 * marker's drawable id. The tables are filled once in the static block when the class loads. The
 * class cannot be instantiated.
 */
package com.bradanor.velocityweather.Core;

import java.util.HashMap;
import java.util.Map;

/**
 * Colours that the map layers draw with: NWS alerts by VTEC code (phenomenon.significance), tropical
 * cyclone points by classification, storm vectors by type; the buoy marker's drawable.
 */
public final class Resources
{
    /**
     * A code that is not listed gives null from get, not a default colour.
     */
    public static final Map<String, Integer> alertColors = new HashMap<>();
    public static final Map<String, Integer> hurricaneColors = new HashMap<>();
    public static final Map<String, Integer> vectorColors = new HashMap<>();

    static
    {
        // Each value is ARGB with alpha in the top byte, so "TO.W" maps to 0xFFFF0000, which is
        // fully opaque red.
        put(alertColors, "TO.W", 0xFFFF0000, "SV.W", 0xFFFFA500, "FF.W", 0xFF8B0000, "FA.W", 0xFF00FF00,
                "FL.W", 0xFF00FF00, "WS.W", 0xFFFF69B4, "BZ.W", 0xFFFF4500, "HU.W", 0xFFDC143C,
                "TR.W", 0xFFB22222, "SS.W", 0xFFB524F7, "EH.W", 0xFFC71585, "TO.A", 0xFFFFFF00,
                "SV.A", 0xFFDB7093, "FF.A", 0xFF2E8B57, "WS.A", 0xFF4682B4, "HU.A", 0xFFFF00FF,
                "TR.A", 0xFFF08080, "WI.Y", 0xFFD2B48C, "FG.Y", 0xFF708090, "HT.Y", 0xFFFF7F50,
                "FR.Y", 0xFF6495ED, "WC.Y", 0xFFAFEEEE, "WW.Y", 0xFF7B68EE);
        put(hurricaneColors, "LO", 0xFFBDBDBD, "DB", 0xFFBDBDBD, "EX", 0xFF9E9E9E, "PT", 0xFF9E9E9E,
                "TD", 0xFF2196F3, "SD", 0xFF2196F3, "TS", 0xFF4CAF50, "SS", 0xFF4CAF50,
                "HU", 0xFFFFEB3B, "H1", 0xFFFFEB3B, "H2", 0xFFFFC107, "H3", 0xFFFF9800,
                "H4", 0xFFF44336, "H5", 0xFF9C27B0, "WV", 0xFFBDBDBD, "DS", 0xFFBDBDBD, "IN", 0xFFBDBDBD,
                "XX", 0xFFBDBDBD, "ET", 0xFF9E9E9E, "MD", 0xFF2196F3, "TC", 0xFF4CAF50, "TY", 0xFFFF9800,
                "ST", 0xFF9C27B0);
        put(vectorColors, "Tornado High", 0xFFD50000, "Tornado Low", 0xFFFF5252, "High winds", 0xFF2962FF,
                "Extreme Hail", 0xFFAA00FF, "Hail", 0xFF00B8D4, "TVS", 0xFFC51162, "MESO", 0xFFFFAB00,
                "Severe Hail", 0xFF6200EA, "NWS Hail", 0xFF00BFA5, "Storm", 0xFF424242);
    }

    private Resources()
    {
    }

    public static int getBuoyImageId()
    {
        return com.bradanor.velocityweather.R.drawable.wm_buoy;
    }

    /**
     * Takes alternating key and colour arguments. An odd count makes pairs[i + 1] throw, and a
     * wrong type fails the casts, both while the class loads.
     */
    private static void put(Map<String, Integer> map, Object... pairs)
    {
        for (int i = 0; i < pairs.length; i += 2)
        {
            // A repeated key keeps the later colour, because put replaces the earlier entry.
            map.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
    }
}
