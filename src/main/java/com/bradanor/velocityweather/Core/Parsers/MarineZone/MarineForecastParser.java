/*
 * Turns a marine zone forecast JSON object into a MarineForecast, and a JSON array into a
 * MarineForecastArray. Header fields and the zone id and office are copied as strings. Then either
 * a plain text body or a list of per-period forecasts is attached, never both.
 */
package com.bradanor.velocityweather.Core.Parsers.MarineZone;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.MarineZone.MarineForecast;
import com.bradanor.velocityweather.Core.Models.MarineZone.MarineForecastArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarineForecastParser extends Parser
{

    @Override
    public MarineForecast parseDataItem(JSONObject json)
    {
        final MarineForecast.Builder builder = MarineForecast.builder();
        // These reads use optString without a fallback, so a missing key becomes an empty string
        // rather than null, unlike the text field below.
        builder.category(json.optString("category"));
        builder.fileHeader(json.optString("file_header"));
        builder.blockHeader(json.optString("block_header"));
        builder.issueTime(json.optString("issuetime"));

        final JSONObject zone = json.optJSONObject("zone");
        if (zone != null)
        {
            // The zone id and office are set only when a zone object is present.
            builder.zoneId(zone.optString("id"));
            builder.nwsOffice(zone.optString("nws_office"));
        }

        // A plain text forecast takes precedence over the per-period list
        if (json.has("text"))
        {
            builder.text(json.optString("text", null));
        }
        else
        {
            // This branch runs only when there is no text key. A missing or non-array forecast
            // value leaves the forecast list unset.
            final JSONArray jsonForecasts = json.optJSONArray("forecast");
            if (jsonForecasts != null)
            {
                final List<MarineForecast.ZoneForecast> forecasts = new ArrayList<>();
                for (int idx = 0; idx < jsonForecasts.length(); idx++)
                {
                    final JSONObject jsonForecast = jsonForecasts.optJSONObject(idx);
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the array but keeps its order.
                    if (jsonForecast == null) continue;
                    final MarineForecast.ZoneForecast.Builder forecastBuilder = MarineForecast.ZoneForecast.builder();
                    forecastBuilder.text(jsonForecast.optString("text"));
                    forecastBuilder.period(jsonForecast.optString("period"));
                    forecasts.add(forecastBuilder.build());
                }
                // An empty forecast array still sets an empty list.
                builder.forecasts(forecasts);
            }
        }

        return builder.build();
    }

    @Override
    public MarineForecast parse(final JSONObject json)
    {
        return parseDataItem(json);
    }

    @Override
    public MarineForecastArray parse(final JSONArray json)
    {
        final APIList apiList = super.parse(json);
        return new MarineForecastArray(apiList);
    }
}
