package com.sybemex.forecastsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sybemex.forecastsdk.R;

/**

 Shows a DialogFragment either as a normal dialog or wrapped in its own Activity so that it fills the screen,
 depending on fullScreenPreferred. Here's how you use it:

 1. define the actual dialog fragment you want to present. Implement WrappedDialog to be told when the wrapper
    is left with Back.
 2. replace instances of DialogFragment.show() with a call to DialogWrapper.startDialog().
 3. When the dialog is finished and wants to return a result, call DialogWrapper.endDialog() instead of calling the
    Target Fragment directly

 */
public class DialogWrapper extends FragmentActivity {

    /**
     * Public and static, so any code can change it directly; it applies to every later startDialog
     * and startDialogForResult call.
     */
    public static boolean fullScreenPreferred = true;

    /* Implemented by wrapped dialogs that want to know when the wrapper is left with Back */
    public interface WrappedDialog {
        void onWrapperExit();
    }

    /**
     * The result comes back through the calling fragment's onActivityResult with requestCode, once
     * endDialog finishes the wrapper activity.
     */
    public static void startWrappedDialogForResult(Fragment fragment, Bundle args, Class<? extends DialogFragment> clazz, int requestCode) {

        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, DialogWrapper.class);
        intent.putExtra("args", args);
        intent.putExtra("fragmentName", clazz.getName());
        // The dialog class travels by name and is instantiated in onCreate, so it needs a public
        // no-argument constructor.
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startNormalDialogForResult(Fragment fragment, Bundle args, Class<? extends DialogFragment> clazz, int requestCode, String tag) {

        FragmentActivity activity = fragment.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();

        DialogFragment dlg = (DialogFragment)Fragment.instantiate(activity, clazz.getName(), args);
        // The target fragment and request code are what endDialog uses to deliver the result when
        // there is no wrapper.
        dlg.setTargetFragment(fragment, requestCode);
        dlg.show(fm, tag);
    }

    public static void startDialogForResult(Fragment fragment, Bundle args, Class<? extends DialogFragment> clazz, int requestCode, String tag) {

        if (fullScreenPreferred) {
            startWrappedDialogForResult(fragment, args, clazz, requestCode);
        } else {
            startNormalDialogForResult(fragment, args, clazz, requestCode, tag);
        }

    }

    public static void startWrappedDialog(Fragment fragment, Bundle args, Class<? extends DialogFragment> clazz) {

        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, DialogWrapper.class);
        intent.putExtra("args", args);
        intent.putExtra("fragmentName", clazz.getName());
        fragment.startActivity(intent);
    }

    public static void startNormalDialog(Fragment fragment, Bundle args, Class<? extends DialogFragment> clazz, String tag) {

        FragmentActivity activity = fragment.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();

        DialogFragment dlg = (DialogFragment)Fragment.instantiate(activity, clazz.getName(), args);
        dlg.show(fm, tag);
    }

    public static void startDialog(Fragment fragment, Bundle args, Class<? extends DialogFragment> clazz, String tag) {

        if (fullScreenPreferred) {
            startWrappedDialog(fragment, args, clazz);
        } else {
            startNormalDialog(fragment, args, clazz, tag);
        }

    }

    public static void setFullScreenPreferred(boolean b) {
        fullScreenPreferred = b;
    }

    /**
     * Works the same way for both display modes: it checks whether the dialog's activity is the
     * wrapper.
     */
    public static void endDialog(DialogFragment dlg, int resultCode, Intent data) {

        final Activity activity = dlg.getActivity();

        // If it's a wrapped dialog, return the result through the wrapper activity
        if (activity instanceof DialogWrapper) {

            activity.setResult(resultCode, data);
            activity.finish();

        } else {

            // If it's a normal dialog, get the target fragment and call onActivityResult
            Fragment targetFragment = dlg.getTargetFragment();
            if (targetFragment != null) {
                // A dialog with no target fragment, such as one from startNormalDialog, is
                // dismissed without delivering a result.
                targetFragment.onActivityResult(dlg.getTargetRequestCode(), resultCode, data);
            }

            dlg.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_frame);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation such as rotation, the fragment manager restores the fragment under
        // this tag, so it is not added a second time.
        Fragment existing = fm.findFragmentByTag("wrapped_dialog");

        if (existing == null) {

            // Instantiate the fragment that was specified
            Intent intent = getIntent();
            // startWrapped* passes args straight through, so a null Bundle there is replaced by an
            // empty one here.
            Bundle args = intent.getBundleExtra("args");
            if (args == null) {
                args = new Bundle();
            }
            // Set before instantiate so the fragment reads fullScreen from its arguments.
            args.putBoolean("fullScreen", true); // Force it to appear fullscreen
            DialogFragment fragment = (DialogFragment)Fragment.instantiate(this, intent.getStringExtra("fragmentName"), args);

            // Add it as a fullscreen fragment
            FragmentTransaction xact = fm.beginTransaction();
            xact.add(R.id.menu_frame, fragment, "wrapped_dialog");
            xact.commit();
        }

    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("wrapped_dialog");
        // Notifies the wrapped dialog before the default Back handling finishes the wrapper, which
        // then returns no result set by endDialog.
        if (f instanceof WrappedDialog) {
            ((WrappedDialog)f).onWrapperExit();
        }
        super.onBackPressed();
    }
}
