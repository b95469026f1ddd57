/*
 * Builds a captions dialog from the track selector's current mapping. textRendererIndex finds the
 * first text renderer that has track groups, willHaveContent reports whether one exists, and
 * onCreateDialog hands that renderer to ExoPlayer's TrackSelectionDialogBuilder. The selector and
 * dismiss listener are plain fields set only by createForTrackSelector, not saved arguments, so
 * they are lost when the fragment is recreated.
 */
package com.calvabex.exoplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

/**
 * The captions picker of the video player: the text tracks of the playing video, chosen through
 * the player's track selector.
 */
public final class TrackSelectionDialog extends DialogFragment {

    private DefaultTrackSelector trackSelector;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * True when the video now loaded has text tracks to choose from.
     */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        // False for a null selector, for no mapped track info yet, or when no text renderer has
        // any groups.
        return trackSelector != null && textRendererIndex(trackSelector.getCurrentMappedTrackInfo()) != C.INDEX_UNSET;
    }

    private static int textRendererIndex(MappedTrackInfo trackInfo) {
        // The null check is part of the loop condition, so missing track info skips the loop and
        // gives C.INDEX_UNSET. Example: renderers video, audio, text (one group) return 2.
        for (int i = 0; trackInfo != null && i < trackInfo.getRendererCount(); i++) {
            if (trackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT && trackInfo.getTrackGroups(i).length > 0) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    public static TrackSelectionDialog createForTrackSelector(DefaultTrackSelector trackSelector,
                                                              DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt by the system after its player is gone, the dialog has nothing to show.
        if (!willHaveContent(trackSelector)) {
            // With no text tracks, showing is turned off and the fragment dismisses itself; the
            // base dialog is returned only because onCreateDialog may not return null.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        return new TrackSelectionDialogBuilder(requireContext(),
                getString(com.google.android.exoplayer2.ui.R.string.exo_track_selection_title_text), trackSelector,
                textRendererIndex(trackSelector.getCurrentMappedTrackInfo())).build();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a dialog made through createForTrackSelector has a listener; otherwise nothing is
        // called.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
