package com.calvabex.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.Weather;

public class WeatherWidgetOnClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The work runs on its own thread rather than on the main thread where onReceive is
        // called, which is why the Toast below has to be posted back to the main looper.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String tagValue = intent.getStringExtra("url");
                if (tagValue != null) {
                    // The prefix check is case-sensitive, while the authority and the
                    // nativeWeather value are compared ignoring case.
                    if (tagValue.startsWith("scheme://")) {
                        Uri uri = Uri.parse(tagValue);
                        String host = uri.getAuthority();
                        if (host.equalsIgnoreCase("webkit")) {
                            String url = uri.getQueryParameter("url");
                            Weather.openWebKit(context, url, "");
                        } else if (host.equalsIgnoreCase("section")) {
                            SectionHandler.NewsSection section;
                            // Sections are initialized before the lookup so getSection can resolve
                            // the id or name.
                            SectionHandler.initSections(context, null);
                            String id = uri.getQueryParameter("id");
                            if (!TextUtils.isEmpty(id)) {
                                section = SectionHandler.getSection(Integer.parseInt(id));
                            } else {
                                String sectionName = uri.getQueryParameter("name");
                                section = SectionHandler.getSection(sectionName);
                            }

                            // Only BARON_WEATHER sections open the Baron weather screen, and only
                            // when the GPS provider is enabled.
                            if (section != null && section.mSectionType == SectionType.BARON_WEATHER) {
                                // Exceptions from the location service lookup or from opening the
                                // screen are printed and the tap is dropped.
                                try {
                                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                    boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                    if(!statusOfGPS)
                                        // Toasts need a looper, so show it on the main thread
                                        new Handler(Looper.getMainLooper()).post(() ->
                                                Toast.makeText(context,"Please enable GPS location to view weather details",Toast.LENGTH_LONG).show());
                                    else
                                    Weather.openSybeMex(context, section);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (tagValue.equalsIgnoreCase("nativeWeather")) {
                        Weather.showWeatherDetailPage(context, "");
                    }
                }
            }
        };
        thread.start();
    }
}
