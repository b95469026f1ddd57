/*
 * Supplies activities with shared dialog helpers and lifecycle checks tied to GPSManager. onCreate
 * and onResume ask GPSManager to refresh its permission status. onStart and onResume end the
 * process if no GPSManager instance exists. The alert helpers all build a single-button
 * AlertDialog, and showProgress and hideProgress manage one ProgressDialog held in the progress
 * field.
 */
package com.sybemex.forecastsdk.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sybemex.forecastsdk.controllers.GPSManager;

/** A class with common functionality between all Activities */
public class BaseActivity extends AppCompatActivity {
    /**
     * The loading dialog currently shown, or null when none is; hideProgress dismisses it and sets
     * it back to null.
     */
    protected ProgressDialog progress;

    public boolean isRunning() {
            return true;
    }

    public void setRunning() {

    }

    public void stopRunning() {

    }

    /**
     * Success messages reuse presentError's dialog with a "Success" title, so both look the same
     * apart from the title.
     */
    protected void presentSuccess(String message) {
        presentError("Success", message);
    }

    protected void presentSuccess(String title, String message) {
        presentError(title, message);
    }

    protected void presentError(String message) {
        presentError("Error", message);
    }

    protected void presentError(String title, String message) {

        if(!isRunning()) {
            return;
        }

        // The button's listener does nothing, because the dialog closes on its own when the button
        // is clicked.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    /**
     * Uses the title "Error" and the throwable's message; unlike presentError(String, String), it
     * does not consult isRunning.
     */
    protected void presentError(Throwable t) {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(t.getMessage())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a GPSManager instance the activity finishes and System.exit(0) stops the whole
        // process, so no screen carries on without it.
        if (GPSManager.isInstanceNull()) {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRunning();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        GPSManager.getInstance().refreshPermissionStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again here, before getInstance is called below.
        if (GPSManager.isInstanceNull()) {
            finish();
            System.exit(0);
        }

        GPSManager.getInstance().refreshPermissionStatus();
        setRunning();

    }

    protected void hideProgress() {
        if(isRunning()) {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        }
    }

    protected void showProgress() {
        // Dismisses any earlier dialog before replacing the reference, so hideProgress can close it.
        if (progress != null) {
            progress.dismiss();
        }
        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.show();
    }

}
