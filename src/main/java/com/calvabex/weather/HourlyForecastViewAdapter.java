/*
 * Binds a list of hourly forecast entries to RecyclerView rows, one row per entry. Each row shows
 * an hour label, a temperature, an optional precipitation line and a Glide-loaded icon. All rows
 * share one click listener from the caller, and only the last row gets an end margin.
 */
package com.calvabex.weather;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Weather;

import java.util.ArrayList;

public class HourlyForecastViewAdapter extends RecyclerView.Adapter<HourlyForecastViewAdapter.ViewHolder> {

    /**
     * Held by reference, and getItemCount reads its size on each call, so changes to the list show
     * only after the caller notifies the adapter.
     */
    private ArrayList<Weather.HourWeather> hourlyForecastList;
    /**
     * Every row gets the same listener and no position is passed, so the listener must tell rows
     * apart through the clicked view.
     */
    private View.OnClickListener onClickListener;

    public HourlyForecastViewAdapter(ArrayList<Weather.HourWeather> hourlyForecast,
                                     View.OnClickListener onClickListener){
        this.hourlyForecastList = hourlyForecast;
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public HourlyForecastViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // applies the layout's own layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hourly_forecast_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull HourlyForecastViewAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        try {
            holder.itemView.setOnClickListener(onClickListener);
            Weather.HourWeather hourWeather = hourlyForecastList.get(position);

            // Empty fields clear the old text, so a recycled holder cannot show a previous
            // row's hour or temperature.
            if(!TextUtils.isEmpty(hourWeather.date)){
                holder.tvHour.setText(hourWeather.date);
            }else{
                holder.tvHour.setText("");
            }

            if(!TextUtils.isEmpty(hourWeather.temp)){
                // Adds a degree sign, e.g. "68" becomes "68°".
                holder.tvTemperature.setText(String.format("%s°",hourWeather.temp));
            }else{
                holder.tvTemperature.setText("");
            }

            if(!TextUtils.isEmpty(hourWeather.precipMM)){
                // %% is a literal percent, so "40" becomes "40 %". Visibility is set back to
                // VISIBLE because a recycled holder may have been hidden by an earlier row.
                holder.tvPrecipChance.setText(String.format("%s %%",hourWeather.precipMM));
                holder.tvPrecipChance.setVisibility(View.VISIBLE);
            }else{
                holder.tvPrecipChance.setVisibility(View.GONE);
            }

            // Loading into the same ImageView replaces any earlier Glide request for it, so a
            // recycled row cannot end up with a previous row's icon.
            Glide.with(holder.ivWeatherThumbnail)
                    .load(hourWeather.weatherIconUrl)
                    .into(holder.ivWeatherThumbnail);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // With 10 items, only position 9 gets the sideMargin end margin. Other rows are reset
            // to 0 because a recycled holder may have been the last row before.
            if(position == getItemCount() - 1){
                params.setMarginEnd(holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.sideMargin));
            }else{
                params.setMarginEnd(0);
            }

        }catch (Exception ex){
            // A binding failure is printed, and the row keeps whatever was set before the
            // exception.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return hourlyForecastList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView tvHour;
        private AppCompatTextView tvTemperature;
        private AppCompatImageView ivWeatherThumbnail;
        private AppCompatTextView tvPrecipChance;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvHour = itemView.findViewById(R.id.tvHour);
            tvTemperature = itemView.findViewById(R.id.tvTemperature);
            ivWeatherThumbnail = itemView.findViewById(R.id.ivWeatherThumbnail);
            tvPrecipChance = itemView.findViewById(R.id.tvPrecipChance);
        }
    }



}
