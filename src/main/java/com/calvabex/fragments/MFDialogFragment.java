package com.calvabex.fragments;

import android.app.DialogFragment;

/**
 * Base of the app's rating dialogs (RateLikeDialogFragment, RateStoreDialogFragment,
 * RateFeedbackDialogFragment), on the platform dialog fragment (their callers use the platform FragmentManager).
 */
public class MFDialogFragment extends DialogFragment {
}
