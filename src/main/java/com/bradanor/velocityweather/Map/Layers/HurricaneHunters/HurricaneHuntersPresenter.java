/*
 * Manages one HurricaneHunterPresenter per flight, each sharing this presenter's context, layer
 * and z-index. Marker selection events are sent to every child presenter, and only the child that
 * drew the marker reacts. That child reports the point back here, and this class resolves the
 * flight and passes both to clickListener. removeHurricaneHunters clears every child so that the
 * layer can be torn down.
 */
package com.bradanor.velocityweather.Map.Layers.HurricaneHunters;

import android.content.Context;

import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterPoint;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class HurricaneHuntersPresenter implements HurricaneHuntersContract.Presenter, HurricaneHunterPresenter.OnHurricaneHunterPointClickListener
{
    public interface OnHurricaneHunterClickListener
    {
        void OnHurricaneHunterClick(HurricaneHunter hurricaneHunter, HurricaneHunterPoint point);
    }

    private Context context;
    private Layer layer;
    private float zIndex = 0f;

    /**
     * Holds one child presenter per presented flight, in the order the flights arrived; cleared
     * only by removeHurricaneHunters.
     */
    private List<HurricaneHunterPresenter> presenters = new ArrayList<>();
    private OnHurricaneHunterClickListener clickListener;

    public HurricaneHuntersPresenter(Context context, Layer layer, float zIndex)
    {
        this.context = context;
        this.layer = layer;
        this.zIndex = zIndex;
    }

    @Override
    public void OnHurricaneHunterPointClick(HurricaneHunterPresenter presenter, HurricaneHunterPoint point)
    {
        if (clickListener != null)
            clickListener.OnHurricaneHunterClick(presenter.getHurricaneHunter(), point);
    }

    public HurricaneHunter getHurricaneHunter(HurricaneHunterPoint point)
    {
        // Linear search over the flights in presentation order; the first flight whose points
        // contain the given point wins, and null is returned when none does.
        for (HurricaneHunterPresenter presenter : presenters)
        {
            if (presenter.getHurricaneHunter().containsPoint(point))
                return presenter.getHurricaneHunter();
        }

        return null;
    }

    public HurricaneHunterPoint getHurricaneHunterPoint(Marker marker)
    {
        // Relies on each marker's tag holding the point set by
        // HurricaneHunterPresenter.addMarkers. A marker with some other kind of tag makes this
        // cast throw a ClassCastException.
        return (HurricaneHunterPoint) marker.getTag();
    }

    protected void onDeselectMarker(Marker marker)
    {
        // Broadcast to every child presenter; each one returns early for markers it did not add.
        for (HurricaneHunterPresenter presenter : presenters)
        {
            presenter.onDeselectMarker(marker);
        }
    }

    protected void onSelectMarker(Marker marker)
    {
        for (HurricaneHunterPresenter presenter : presenters)
        {
            presenter.onSelectMarker(marker);
        }
    }

    @Override
    public void presentHurricaneHunters(List<HurricaneHunter> hurricaneHunters)
    {
        Preconditions.checkNotNull(hurricaneHunters, "hurricaneHunters cannot be null");

        // Each child presenter is registered as a listener before it draws, so a selection
        // arriving right after drawing is already routed back here.
        for (HurricaneHunter hurricaneHunter : hurricaneHunters)
        {
            HurricaneHunterPresenter hurricaneHunterPresenter = new HurricaneHunterPresenter(context, layer, zIndex);
            hurricaneHunterPresenter.setOnHurricaneHunterPointClickListener(this);
            hurricaneHunterPresenter.presentHurricaneHunter(hurricaneHunter);

            // New children are appended, so calling this again without removeHurricaneHunters
            // keeps the earlier flights drawn.
            presenters.add(hurricaneHunterPresenter);
        }
    }

    @Override
    public void removeHurricaneHunters()
    {
        for (HurricaneHunterPresenter presenter : presenters)
        {
            // The listener is detached before shapes are removed, so a cleared child presenter no
            // longer reports clicks here.
            presenter.setOnHurricaneHunterPointClickListener(null);
            presenter.removeHurricaneHunter();
        }

        presenters.clear();
    }

    public void setOnHurricaneHunterClickListener(OnHurricaneHunterClickListener clickListener)
    {
        this.clickListener = clickListener;
    }
}
