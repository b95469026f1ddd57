package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

class MapUtil
{
	/**
	 * Scales to fit the requested box while keeping the bitmap's aspect ratio. For a wide box the
	 * height is kept; otherwise the width is kept. A width or height of zero or less returns the
	 * original bitmap unchanged.
	 */
	private static Bitmap resize(Bitmap b, int width, int height)
	{
		Bitmap bLocal;

		if (height > 0 && width > 0)
		{
			float ratioBitmap = (float) b.getWidth() / (float) b.getHeight();
			float ratioMax = (float) width / (float) height;

			if (ratioMax > 1)
			{
				height = (int) ((float) height);
				width = (int) ((float) height * ratioBitmap);
			}
			else
			{
				width = (int) ((float) width);
				height = (int) ((float) width / ratioBitmap);
			}
			bLocal = Bitmap.createScaledBitmap(b, width, height, true);
		}
		else
		{
			bLocal = b;
		}

		return bLocal;
	}

	/**
	 * Places a User defined Marker at the given coordinates.
	 *
	 * @param latitude       Must be in the range (-90..90)
	 * @param longitude      Must be in the range (-180..180)
	 * @param googleMap      The GoogleMap map object.
	 * @param currentContext The application context.
	 * @return The Google Maps Marker object.
	 */
	public static Marker placeMarkerAt(double latitude, double longitude, GoogleMap googleMap, Context currentContext)
	{
		if (googleMap == null)
			return null;
		// Create Bitmap in correct size and with correct shape
		Bitmap pinBitmap = BitmapFactory.decodeResource(currentContext.getResources(), R.drawable.default_loc);
		// For a 50x50 box, ratioMax is 1, so the width is kept at 50 and the height follows the
		// pin's own aspect ratio.
		pinBitmap = resize(pinBitmap, 50, 50);
		pinBitmap = Util.makeSquare(pinBitmap);

		// Adds a 6-pixel white border on each side. The pin is drawn at (6,6) on a rounded white
		// rectangle 12 pixels larger in each direction.
		int height = pinBitmap.getHeight() + 12;
		int width = pinBitmap.getWidth() + 12;
		Bitmap rectangleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvasNow = new Canvas(rectangleBitmap);

		Paint whiteBox = new Paint();
		whiteBox.setColor(Color.WHITE);
		RectF rf = new RectF(0, 0, width, height);
		canvasNow.drawRoundRect(rf, 5, 5, whiteBox);
		canvasNow.drawBitmap(pinBitmap, 6, 6, whiteBox);

		MarkerOptions mo = new MarkerOptions().position(new LatLng(latitude, longitude));
		return googleMap.addMarker(mo.icon(BitmapDescriptorFactory.fromBitmap(rectangleBitmap)));

	}
}
