/*
 * Holds a fixed set of map products keyed by id, the overlay and severe-weather option lists, a
 * revision number and a default product id, and looks options up by case-insensitive name. The
 * no-argument constructor gives an empty table with revision 0 and default product 0.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.util.SparseArray;

public class ProductEntryTable {
	private final MapLayerSelectionDialog.MapOverlayOption[] overlays;
	private final MapLayerSelectionDialog.MapOverlayOption[] severe;
	private final SparseArray<MapProductEntry> products;
	private final int revision;
	private final int defaultProduct;

	public ProductEntryTable(int revision,
							 SparseArray<MapProductEntry> products,
							 MapLayerSelectionDialog.MapOverlayOption[] overlays,
							 MapLayerSelectionDialog.MapOverlayOption[] severe,
							 int defaultProduct) {
		this.revision = revision;
		this.products = products;
		this.overlays = overlays;
		this.severe = severe;
		this.defaultProduct = defaultProduct;
	}

	public ProductEntryTable() {
		revision = 0;
		products = new SparseArray<MapProductEntry>();
		overlays = new MapLayerSelectionDialog.MapOverlayOption[0];
		severe = new MapLayerSelectionDialog.MapOverlayOption[0];
		defaultProduct = 0;
	}

	/**
	 * A null name throws NullPointerException from compareToIgnoreCase; "All Alerts" falls back to
	 * the "NWS Alerts" option, and an unmatched name gives -1.
	 */
	public int findSevere(String name) {
		for (MapLayerSelectionDialog.MapOverlayOption s : severe) {
			if (name.compareToIgnoreCase(s.text) == 0) return s.id;
		}
		if (name.compareToIgnoreCase("All Alerts") == 0) {
			for (MapLayerSelectionDialog.MapOverlayOption s : severe) {
				if ("NWS Alerts".compareToIgnoreCase(s.text) == 0) return s.id;
			}
		}

		return -1; // unknown
	}

	/**
	 * An unmatched name gives the default product id, not -1, so a miss looks the same as a match
	 * on the default.
	 */
	public int findOverlay(String name) {
		for (MapLayerSelectionDialog.MapOverlayOption s : overlays) {
			if (name.compareToIgnoreCase(s.text) == 0) return s.id;
		}
		return defaultProduct;
	}

	public MapLayerSelectionDialog.MapOverlayOption[] getOverlayOptions() {
		return overlays;
	}

	public MapLayerSelectionDialog.MapOverlayOption[] getSevereOptions() {
		return severe;
	}

	public MapProductEntry get(int productId) {
		return products.get(productId);
	}

	/**
	 * An unknown id gives an empty string rather than null.
	 */
	public String getProductName(int id) {
		MapProductEntry mpe = products.get(id);
		if (mpe != null)
			return mpe.displayName;
		else
			return "";
	}

	public int getDefaultProduct() {
		return defaultProduct;
	}
}
