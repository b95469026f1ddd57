package com.sybemex.forecastsdk.ui.maps.pins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Marker;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.ui.maps.MetarPinsLayer;
import com.sybemex.forecastsdk.ui.maps.pins.interfaces.MarkerFactoryInterface;

/**
 * Draws a pin by its kind (red for the device, yellow for a temporary point, blue for a favourite),
 * half as large again when it is selected, and puts it on the pins layer.
 */
public class MarkerFactory implements MarkerFactoryInterface {

    @Override
    public Marker createMarker(Context context, MetarPinsLayer pinsLayer, PlacePin pin) {
        int drawable = pin.style == PlacePin.PinStyle.DEVICE_LOC ? R.drawable.wxmap_pin_red
                : pin.style == PlacePin.PinStyle.TEMPORARY ? R.drawable.wxmap_pin_yellow : R.drawable.wxmap_pin_blue;
        int size = Math.round((pin.selected ? 36 : 24) * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), drawable), size, size, true);
        return pinsLayer.addMarker(pin.loc.getCoordinate(), bitmap);
    }
}
