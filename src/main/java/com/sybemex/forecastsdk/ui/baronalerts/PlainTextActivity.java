/*
 * Builds its whole screen in code, with no layout resource. A padded, selectable TextView sits
 * inside a ScrollView, so a long text can be scrolled and copied.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a text (an alert's full wording) under its caption, scrollable. Extras: "caption", "text".
 */
public class PlainTextActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("caption"));
        TextView text = new TextView(this);
        // Converts 12 dp to pixels. At density 2.0 this gives 24 px, and at 1.5 it gives
        // Math.round(18.0) = 18 px.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextIsSelectable(true);
        text.setText(getIntent().getStringExtra("text"));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }
}
