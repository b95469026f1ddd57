/*
 * Serves hurricane hunter data from a JSON file bundled with the app instead of from the network.
 * executeAsync parses the file's "data" array with HurricaneHunterParser and invokes the callback
 * on the calling thread before returning, so there is never a pending request.
 */
package com.bradanor.velocityweather.Map.Layers.HurricaneHunters;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterArray;
import com.bradanor.velocityweather.Core.Parsers.Tropical.HurricaneHunterParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneConeParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.FileHelper;
import com.bradanor.velocityweather.Utilities.JsonHelper;

public class FakeHurricaneHuntersProductRequest extends TextProductRequest<HurricaneHunterArray>
{
    public FakeHurricaneHuntersProductRequest(int maxAge)
    {
        super("tropicalCyclone", null, new TropicalCycloneConeParser());
    }

    @Override
    public void executeAsync(final APICallback<HurricaneHunterArray> callback)
    {
        HurricaneHunterParser parser = new HurricaneHunterParser();
        // Reads the bundled file, collects the array stored under the "data" key, and parses each
        // entry into the list handed to the callback.
        APIList list = parser.parse(JsonHelper.recursiveArrayForKey(FileHelper.getJSONDataFromFile("FakeHurricaneHunter.json"), "data"));

        // An empty parse result is reported through onError rather than delivered as an empty
        // list.
        if (list.size() > 0)
            ((APICallback) callback).onResponse(list);
        else
            callback.onError(new Error("Hurricane hunters loading failed"));
    }

    @Override
    public void cancel()
    {
    }
}
