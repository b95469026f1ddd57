package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import com.bradanor.velocityweather.Core.Parsers.Tropical.SpaghettiPlotParser;
import com.bradanor.velocityweather.Utilities.FileHelper;
import com.bradanor.velocityweather.Utilities.JsonHelper;

import org.json.JSONArray;

/**
 * <p>A sample implementation for a fake spaghetti plot data instead of making real requests.
 */
@SuppressWarnings("UnusedParameters")
public class FakeSpaghettiPlotsLoader implements SpaghettiPlotsContract.Loader {

	/**
	 * The update rate is ignored; the bundled file is read on every call.
	 */
	public FakeSpaghettiPlotsLoader(int updateRate) {
	}

	/**
	 * Parses the bundled file data and returns the result using the callback.
	 */
	@Override
	public void getSpaghettiPlots(final SpaghettiPlotsContract.LoadSpaghettiPlotsCallback callback) {
		final SpaghettiPlotParser spaghettiPlotParser = new SpaghettiPlotParser();
		final JSONArray data = JsonHelper.recursiveArrayForKey(FileHelper.getJSONDataFromFile("FakeSpaghettiPlots.json"), "data");
		// When the file has no "data" array nothing is reported, so neither callback fires and the
		// layer keeps whatever it already shows.
		if (data != null) {
			callback.onSpaghettiPlotsLoaded(spaghettiPlotParser.parse(data));
		}
	}

	/**
	 * Loading runs synchronously inside getSpaghettiPlots, so there is nothing to cancel.
	 */
	@Override
	public void cancel() {

	}
}
