/*
 * Turns a marine zone JSON object into a MarineZone, and a JSON array into a MarineZoneArray. The
 * optional station object supplies the office name, the office id and a map coordinate. The
 * optional zones array supplies the list of zone identifiers.
 */
package com.bradanor.velocityweather.Core.Parsers.MarineZone;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.MarineZone.MarineZone;
import com.bradanor.velocityweather.Core.Models.MarineZone.MarineZoneArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarineZoneParser extends Parser
{

    @Override
    public MarineZone parseDataItem(JSONObject json)
    {
        final MarineZone.Builder builder = MarineZone.builder();

        final JSONObject jsonStation = json.optJSONObject("station");
        if (jsonStation != null)
        {
            builder.nwsOfficeName(jsonStation.optString("name", null));
            builder.nwsOfficeId(jsonStation.optString("id", null));

            // Coordinates come as [longitude, latitude]
            final JSONArray jsonCoordinates = jsonStation.optJSONArray("coordinates");
            if (jsonCoordinates != null)
            {
                // LatLng takes latitude first, so index 1 is read first. For example, [-90.1,
                // 29.9] becomes latitude 29.9 and longitude -90.1, and a missing entry gives NaN.
                builder.coordinate(new LatLng(jsonCoordinates.optDouble(1), jsonCoordinates.optDouble(0)));
            }
        }

        final JSONArray zones = json.optJSONArray("zones");
        if (zones != null)
        {
            final List<String> zoneList = new ArrayList<>();
            for (int idx = 0; idx < zones.length(); idx++)
            {
                final String zone = zones.optString(idx, null);
                // Only non-null strings are kept, and they stay in array order.
                if (zone != null) zoneList.add(zone);
            }
            // An empty zones array yields an empty list, while an absent one leaves zones unset.
            builder.zones(zoneList);
        }

        return builder.build();
    }

    @Override
    public MarineZone parse(final JSONObject json)
    {
        return parseDataItem(json);
    }

    @Override
    public MarineZoneArray parse(final JSONArray json)
    {
        // The base Parser builds the APIList, and this override only wraps it in the zone array
        // type.
        final APIList apiList = super.parse(json);
        return new MarineZoneArray(apiList);
    }
}
