/*
 * Builds a ProductEntryTable of map overlay products from a JSON config, trying a copy in the
 * app's files directory first, then the bundled asset, then an empty table. getProductConfig
 * drives this; each loader hands an InputStream to loadConfig, which picks the tablet or phone
 * section and turns each "primary" and "secondary" item into an entry through parseProduct. A
 * one-element int array is passed down as a shared counter, so products and their UTC-offset
 * variants all draw distinct IDs from one sequence. A config's version is a file modification time
 * in seconds.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.util.SparseArray;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.ui.maps.MapLayerSelectionDialog.MapOverlayOption;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util.Json;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class MapProductParser
{
	static final String TAG = "ProductConfigParser";

	/**
	 * Makes one variant per offset, keyed by the offset value, each taking the next ID from the
	 * shared counter. For example, offset -5 with config "Standard-Mercator" is named
	 * "ZMinus5-Standard-Mercator", and 0 gives "Z-Standard-Mercator". A repeated offset replaces
	 * the earlier variant under that key but still uses up an ID. Null or empty input returns
	 * null.
	 */
	protected SparseArray<MapOverlayVariant> parseUTCOffsets(JsonArray utcoffset, String config, int[] productID)
	{
		if (null == utcoffset || 0 == utcoffset.size())
		{
			return null;
		}

		SparseArray<MapOverlayVariant> result = new SparseArray<MapOverlayVariant>();

		for(JsonElement item: utcoffset)
		{
			int offset = item.getAsInt();
			String name;
			if (offset < 0) {name = String.format(Locale.US, "ZMinus%d-%s", -offset, config);}
			else if (offset > 0) {name = String.format(Locale.US, "ZPlus%d-%s", offset, config);}
			else {name = String.format(Locale.US, "Z-%s", config);}

			result.append(offset, new MapOverlayVariant(offset, name, productID[0]));
			productID[0]++;
		}

		return 0 == result.size()?null:result;
	}

	protected String legendName(String code)
	{
		// Example: code "Radar-Loop" becomes "legend_radar_loop".
		return "legend_" + code.toLowerCase(Locale.US).replace('-', '_');
	}

	protected MapProductEntry parseProduct(JsonObject jobj, MapProductEntry.ProductType ptype, int[] productID)
	{
		try
		{
			String displayName = Json.get_required_string(jobj, "label");
			String code = Json.get_required_string(jobj, "code");
			String config = Json.get_optional_string(jobj, "config", "Standard-Mercator");

			float visibility = Json.get_optional_float(jobj, "opacity", 0.65f);

			boolean isDefault = Json.get_optional_boolean(jobj, "default", false);
			boolean isAnimated = Json.get_optional_boolean(jobj, "animate", false);

			String legendCode = legendName(code);

			int interval = Json.get_optional_int(jobj, "interval", 0);

			// Turns opacity into a rounded transparency percentage: 0.65 gives (0.35 * 100 + 0.5)
			// cast to int, which is 35.
			int transparency = (int)((1.0f - visibility) * 100 + .5);

			// The ID is taken only after label and code are read, so a product missing either
			// never uses up an ID.
			int id = productID[0];
			productID[0]++;

			// A plain number sets the future count to at least 1. An array [future, past] clamps
			// both at 0. An empty array, or one where both are 0, falls back to 5 future frames,
			// so [0, 3] keeps 0 future and 3 past.
			int futureFrameCount = 5;
			int pastFrameCount = 0;
			if (jobj.has("frames"))
			{
				JsonElement jframes = jobj.get("frames");
				if (jframes.isJsonPrimitive())
				{
					futureFrameCount = Math.max(1, jframes.getAsInt());
				}
				else if(jframes.isJsonArray())
				{
					JsonArray jarray = jframes.getAsJsonArray();
					if (jarray.size() > 0)
					{
						futureFrameCount = Math.max(0, jarray.get(0).getAsInt());
					}
					else
					{
						futureFrameCount = 5;
					}
					if (jarray.size() > 1)
					{
						pastFrameCount = Math.max(0, jarray.get(1).getAsInt());
					}
					if (futureFrameCount == 0 && pastFrameCount == 0)
					{
						futureFrameCount = 5;
					}
				}
			}

			// These values lie outside any valid latitude or longitude and stay in place when no
			// autocenter coordinates are given.
			double centerLatitude = -1000;
			double centerLongitude = -1000;
			int zoomLevel = 0;

			if (jobj.has("autocenter"))
			{
				// "autocenter": { "coordinates": [latitude, longitude], "zoomlevel": level }
				JsonObject jautoCenter = jobj.get("autocenter").getAsJsonObject();
				if (jautoCenter.has("coordinates"))
				{
					JsonArray jautoCoords = jautoCenter.getAsJsonArray("coordinates");
					// The coordinates array is ordered [latitude, longitude].
					centerLatitude = jautoCoords.get(0).getAsDouble();
					centerLongitude = jautoCoords.get(1).getAsDouble();
				}

				zoomLevel = Json.get_optional_int(jautoCenter, "zoomlevel", 0);
			}

			SparseArray<MapOverlayVariant> zoffsets = null;
			if (jobj.has("config_utc_offset"))
			{
				JsonArray j_utcoffsets = jobj.getAsJsonArray("config_utc_offset");
				// Variants are parsed after this product's ID is taken, so their IDs follow the
				// product's own.
				zoffsets = parseUTCOffsets(j_utcoffsets, config, productID);
			}

			boolean isUSOnly = code.startsWith("alert");
			return new MapProductEntry(id, displayName, code, config, legendCode, transparency, interval,
				pastFrameCount, futureFrameCount, centerLatitude, centerLongitude, zoomLevel, isDefault, ptype, isAnimated,
				isUSOnly, zoffsets);
		}
		catch(IllegalArgumentException e)
		{
			// Any IllegalArgumentException, including a NumberFormatException from a non-numeric
			// field, drops just this product. An ID already taken is not reused.
			Logger.dLog(TAG, "Failed to parse config", null);
			return null;
		}
	}

	protected ProductEntryTable loadConfig(Context context, InputStream in, int version)
	{
		Logger.dLog(TAG, "Initialize Configuration", context);
		try
		{
			InputStreamReader reader = new InputStreamReader(in);
			JsonElement jroot = new JsonParser().parse(reader);

			int[] productID = { 0 };

			SparseArray<MapProductEntry> productTable = new SparseArray<MapProductEntry>();
			List<MapOverlayOption> mapOverlayOptions = new ArrayList<MapOverlayOption>();
			List<MapOverlayOption> severeOverlayOptions = new ArrayList<MapOverlayOption>();

			if (jroot.isJsonObject())
			{
				JsonArray primary;
				JsonObject jbase;
				// Tablets read the "tablet" object and phones the "phone" object. Either falls
				// back to the root object when it has "primary" itself; otherwise there is no
				// usable config.
				if (context.getResources().getBoolean(R.bool.tablet_mode))
				{
					if (jroot.getAsJsonObject().has("tablet"))
					{
						jbase = jroot.getAsJsonObject().getAsJsonObject("tablet");
					}
					else if (jroot.getAsJsonObject().has("primary"))
					{
						jbase = jroot.getAsJsonObject();
					}
					else
					{
						return null;
					}
				}
				else
				{
					if (jroot.getAsJsonObject().has("phone"))
					{
						jbase = jroot.getAsJsonObject().getAsJsonObject("phone");
					}
					else if (jroot.getAsJsonObject().has("primary"))
					{
						jbase = jroot.getAsJsonObject();
					}
					else
					{
						return null;
					}
				}

				// getAsJsonArray returns null when the key is absent, which is checked next.
				primary = jbase.getAsJsonArray("primary");
				if (primary == null)
				{
					return null;
				}

				int defaultProductID = 0;
				boolean defaultChosen = false;
				// Products keep their file order, and IDs grow in that order; entries that fail to
				// parse are skipped.
				for (JsonElement productJson : primary)
				{
					MapProductEntry entry = parseProduct(productJson.getAsJsonObject(), MapProductEntry.ProductType.OVERLAY, productID);

					if (entry != null)
					{
						MapOverlayOption option = new MapOverlayOption(entry.displayName, entry.id, entry.transparency);
						productTable.append(entry.id, entry);
						mapOverlayOptions.add(option);

						// Only the first primary product marked default is chosen. A separate flag
						// records whether one has been chosen yet, so a default with ID 0 is kept.
						if (!defaultChosen)
						{
							if (entry.defaultProduct)
							{
								Logger.dLog(TAG, String.format("Select Default Product %s", entry.displayName), context);
								defaultProductID = entry.id;
								defaultChosen = true;
							}
						}
					}
				}
				// "secondary" is optional. Its products are marked SEVERE and never take part in
				// choosing the default.
				JsonArray secondary = jbase.getAsJsonArray("secondary");
				if (secondary != null)
				{
					for (JsonElement productJson : secondary)
					{
						MapProductEntry entry = parseProduct(productJson.getAsJsonObject(), MapProductEntry.ProductType.SEVERE, productID);

						if (entry != null)
						{
							MapOverlayOption option = new MapOverlayOption(entry.displayName, entry.id, entry.transparency);
							productTable.append(entry.id, entry);
							severeOverlayOptions.add(option);
						}
					}
				}

				MapOverlayOption[] vOverlayOptions = mapOverlayOptions.toArray(new MapOverlayOption[0]);
				MapOverlayOption[] vSevereOverlayOptions = severeOverlayOptions.toArray(new MapOverlayOption[0]);
				// If no primary product is marked default, defaultProductID stays 0.
				return new ProductEntryTable(version, productTable, vOverlayOptions, vSevereOverlayOptions, defaultProductID);
			}
		}
		catch (Exception e)
		{
			// Any other failure, such as malformed JSON or a non-object array item, is printed and
			// leads to the null return below.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Runs on every path, including the early null returns, so the caller's stream is
				// always closed here.
				in.close();
			}
			catch (IOException e)
			{
			}
		}
		// Also reached when the root is not a JSON object.
		return null;
	}

	protected ProductEntryTable loadBuildinConfig(Context context, int version)
	{
		try
		{
			return loadConfig(context, context.getResources().getAssets().open("productConfig.json"), version);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	protected int getPackageVersion(Context context)
	{
		long packageTime = new File(context.getPackageResourcePath()).lastModified();
		// Milliseconds are turned into whole seconds so the time fits in an int version.
		return (int) (packageTime / 1000);
	}

	protected ProductEntryTable loadUpdatedConfig(Context context, int packageVersion)
	{
		try
		{
			File config = new File(context.getFilesDir() + "/productConfig.json");
			if (config.exists())
			{
				// The updated file's version is its own modification time; packageVersion is used
				// only in the log message.
				int version = (int) (config.lastModified() / 1000);
				Logger.dLog(TAG, String.format("Updated productconfig (%d) newer than package version (%d)", version, packageVersion), context);
				return loadConfig(context, context.openFileInput("productConfig.json"), version);
			}
			Logger.dLog(TAG, "No updated productconfig found", context);
			return null;
		}
		catch(FileNotFoundException e)
		{
			Logger.dLog(TAG, "No updated productconfig found", context);
			return null;
		}
	}

	ProductEntryTable getProductConfig(Context context)
	{
		// Tries the downloaded config, then the bundled one stamped with the package time, and
		// finally an empty table, so the result is never null.
		int packageVersion = getPackageVersion(context);
		ProductEntryTable result = loadUpdatedConfig(context, packageVersion);
		if (result == null)
		{
			Logger.dLog(TAG, "Loading buildin config", context);
			result = loadBuildinConfig(context, packageVersion);
			if (result == null)
			{
				result = new ProductEntryTable();
			}
		}
		return result;
	}
}
