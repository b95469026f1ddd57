/*
 * Map layer that shows hurricane hunter flights. onCreate builds the presenter that draws the
 * flights, starts a loader, and hands the loaded flights to that presenter. Marker selection and
 * info-window events come from the base Layer and are resolved from the marker's tag to a flight
 * point, then to the flight that owns the point, before they reach the adapter or a listener.
 * onDestroy cancels loading, removes everything the presenter drew and drops the listeners.
 */
package com.bradanor.velocityweather.Map.Layers.HurricaneHunters;

import android.content.Context;
import android.view.View;

import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterPoint;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public final class HurricaneHunterLayer extends Layer implements HurricaneHuntersContract.LoadHurricaneHuntersCallback, HurricaneHuntersPresenter.OnHurricaneHunterClickListener
{
    /**
     * Receives the flight and the point behind a selected marker, forwarded from the presenter's
     * click callback.
     */
    public interface OnHurricaneHunterClickListener
    {
        void OnHurricaneHunterClick(HurricaneHunter hurricaneHunter, HurricaneHunterPoint point);
    }

    /**
     * Receives the flight and point for a clicked info window; it is called only when both resolve
     * to non-null.
     */
    public interface OnHurricaneHunterInfoWindowClickListener
    {
        void onInfoWindowClick(HurricaneHunter hurricaneHunter, HurricaneHunterPoint point);
    }

    private HurricaneHuntersContract.Loader loader;
    private HurricaneHuntersPresenter presenter;
    private OnHurricaneHunterClickListener clickListener;
    private OnHurricaneHunterInfoWindowClickListener infoWindowClickListener;
    /**
     * Set to a HurricaneHunterInfoWindowAdapter in onCreate, so a custom adapter set before
     * onCreate runs is replaced.
     */
    private HurricaneHuntersContract.InfoWindowAdapter infoWindowAdapter;

    public HurricaneHunterLayer()
    {
    }

    @Override
    public void OnHurricaneHunterClick(HurricaneHunter hurricaneHunter, HurricaneHunterPoint point)
    {
        if (clickListener != null)
            clickListener.OnHurricaneHunterClick(hurricaneHunter, point);
    }

    @Override
    protected View getInfoContents(Context context, Marker marker)
    {
        // The point comes from the marker's tag, and the flight is the first presented flight that
        // contains that point; markers that resolve to neither get no custom contents.
        HurricaneHunterPoint point = presenter.getHurricaneHunterPoint(marker);
        HurricaneHunter hurricaneHunter = presenter.getHurricaneHunter(point);

        if (hurricaneHunter != null && point != null)
            return infoWindowAdapter.getInfoContents(hurricaneHunter, point);

        return null;
    }

    @Override
    protected View getInfoWindow(Context context, Marker marker)
    {
        // Same lookup as getInfoContents, but this builds the whole window rather than only its
        // contents.
        HurricaneHunterPoint point = presenter.getHurricaneHunterPoint(marker);
        HurricaneHunter hurricaneHunter = presenter.getHurricaneHunter(point);

        if (hurricaneHunter != null && point != null)
            return infoWindowAdapter.getInfoWindow(hurricaneHunter, point);

        return null;
    }

    @Override
    protected void onCreate(LayerOptions options)
    {
        // The options must be HurricaneHunterLayerOptions, because the max age for the loader is
        // read from them.
        Preconditions.checkInstanceOf(options, HurricaneHunterLayerOptions.class);
        HurricaneHunterLayerOptions hurricaneHunterOptions = (HurricaneHunterLayerOptions)options;

        // The presenter must exist before loading starts, since onHurricaneHuntersLoaded passes
        // the result straight to it.
        presenter = new HurricaneHuntersPresenter(getContext(), this, getZIndex());
        // The layer receives flight clicks from the presenter and relays them to clickListener.
        presenter.setOnHurricaneHunterClickListener(this);

        loader = new HurricaneHuntersLoader(hurricaneHunterOptions.getMaxAge());
        loader.getHurricaneHunters(this);

        infoWindowAdapter = new HurricaneHunterInfoWindowAdapter(getContext());
    }

    @Override
    protected void onDeselectMarker(Marker marker)
    {
        presenter.onDeselectMarker(marker);
    }

    @Override
    protected void onDestroy()
    {
        // Loading is cancelled first so that no result arrives for the presenter once it is
        // cleared below.
        loader.cancel();
        loader = null;

        // The presenter's listener is detached before its shapes are removed; afterwards the
        // presenter field is null, so no marker callbacks may follow.
        presenter.setOnHurricaneHunterClickListener(null);
        presenter.removeHurricaneHunters();
        presenter = null;

        clickListener = null;
        infoWindowClickListener = null;
    }

    @Override
    public void onDataNotAvailable()
    {
    }

    @Override
    public void onHurricaneHuntersLoaded(List<HurricaneHunter> hurricaneHunters)
    {
        // Each call adds another set of drawn flights, because the presenter appends rather than
        // replacing.
        presenter.presentHurricaneHunters(hurricaneHunters);
    }

    @Override
    protected void onInfoWindowClick(Marker marker)
    {
        HurricaneHunterPoint point = presenter.getHurricaneHunterPoint(marker);
        HurricaneHunter hurricaneHunter = presenter.getHurricaneHunter(point);

        if (infoWindowClickListener != null && hurricaneHunter != null && point != null)
            infoWindowClickListener.onInfoWindowClick(hurricaneHunter, point);
    }

    @Override
    protected boolean onSelectMarker(Marker marker)
    {
        // The presenter forwards the selection to every flight it drew; only the flight that owns
        // the marker changes its icon and reports the click.
        presenter.onSelectMarker(marker);

        if (isUseInfoWindow())
            marker.showInfoWindow();

        // The selection is reported as handled for every marker, whether or not an info window is
        // shown.
        return true;
    }

    /**
     * Call this after onCreate, otherwise onCreate's default adapter replaces it.
     */
    public void setInfoWindowAdapter(HurricaneHuntersContract.InfoWindowAdapter adapter)
    {
        Preconditions.checkNotNull(adapter, "infoWindowAdapter cannot be null");
        this.infoWindowAdapter = adapter;
    }

    public void setOnHurricaneHunterClickListener(OnHurricaneHunterClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setOnInfoWindowClickListener(OnHurricaneHunterInfoWindowClickListener listener)
    {
        this.infoWindowClickListener = listener;
    }
}
