/*
 * Base location model shared by device and favorite locations; its constructors only forward to
 * BSAlertsLocationModel. Its one method of its own turns the stored forecast into a short
 * plain-text forecast message, returning an empty string when no forecast can be picked.
 */
package com.sybemex.forecastsdk.models;

import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

public class BSLocationModel extends BSAlertsLocationModel
{

    public BSLocationModel(double latitude, double longitude) {
        this(latitude, longitude, null, null);
    }
    public BSLocationModel(double latitude, double longitude,  String nickname, String actualName) {
        this(new LatLng(latitude, longitude),nickname,actualName,actualName);
    }
    public BSLocationModel(LatLng latLng, String nickname, String actualName, String streetAddress)
    {
        super(latLng, nickname, actualName, streetAddress);
    }
    public BSLocationModel(JsonObject jsonObject, JsonDeserializationContext context) {
        super(jsonObject,context);
    }
    public BSLocationModel(BSLocationModel_v1 locationModelV1) {
        super(locationModelV1);
    }

    public String generateEmailForecast(){
        DailyForecast.Forecast dailyForecast = null;

        // The first daily entry wins, with daytime taken before nighttime. Today's daytime
        // forecast is used only when the daily list is null or empty, so a first entry lacking
        // both halves gives an empty string without trying today's forecast.
        if(getDailyForecasts() != null && getDailyForecasts().size() > 0) {

            dailyForecast = getDailyForecasts().get(0).daytimeForecast;

            if (dailyForecast == null) {
                dailyForecast =  getDailyForecasts().get(0).nighttimeForecast;
            }
        }
        else {
            if(getTodayForecast() != null) {
                dailyForecast = getTodayForecast().daytimeForecast;
            }
        }
        if(dailyForecast == null) {
            return "";
        }
        // Left null when the forecast has no precipitationProbability, so no precipitation line
        // is added.
        String chanceOfPrecip = dailyForecast.precipitationProbability != null ? dailyForecast.precipitationProbability.getDescription() : null;
        String shareMessage = "Today's Forecast for " + getActualName() + " is: \n\n";

        // Only the first non-null of description, text and weatherCodeText is added. For example,
        // actual name "Springfield" with description "Sunny" gives "Today's Forecast for
        // Springfield is: \n\nSunny\n"; with all three null, only the header is returned.
        if(dailyForecast.description!=null)
        shareMessage +=  dailyForecast.description + "\n";
        else if(dailyForecast.text!=null)
            shareMessage += dailyForecast.text + "\n";
        else if(dailyForecast.weatherCodeText != null){
            shareMessage +=  dailyForecast.weatherCodeText + "\n";
            // The precipitation line is appended only in this weatherCodeText branch, never after
            // description or text.
            if(chanceOfPrecip != null) shareMessage += "\nChance of precipitation: " + chanceOfPrecip;
        }
        return shareMessage;
    }



}
