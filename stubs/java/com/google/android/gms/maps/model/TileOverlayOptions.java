// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps.model;

/** Nothing in the project sets an option on it. */
public final class TileOverlayOptions {
}
