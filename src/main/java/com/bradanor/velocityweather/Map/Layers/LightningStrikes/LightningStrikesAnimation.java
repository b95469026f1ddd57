/*
 * Feeds a frame-based animation with lightning strikes. prepareFrames starts one fetch per frame
 * date, covering windowMinutes before that date over the stored region. Each result is cached in
 * strikesByFrame under the string form of its date, and the listener is told how many frames have
 * finished. updateFrame clears the presenter and shows the cached strikes for the frame's date, if
 * there are any. startAnimation clears drawn strikes, and stopAnimation cancels every tracked
 * fetch and empties the cache.
 */
package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import com.bradanor.velocityweather.Core.Models.Observation.LightningStrike;
import com.bradanor.velocityweather.Core.Models.Observation.LightningStrikeArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.DependedAnimation;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LightningStrikesAnimation implements DependedAnimation.DependendAnimationDataSource, DependedAnimation.DependendAnimationDelegate {

   /**
    * Length of each frame's lookback in minutes; fractional values are allowed.
    */
   private float windowMinutes;
   private VisibleRegion region;
   private LightningStrikesContract.Presenter presenter;
   private StrikeFetcher fetcher;
   /**
    * Filled by fetch callbacks and read by updateFrame; the keys are Date.toString() values, so
    * lookups only match dates that print the same.
    */
   private HashMap<String, List<LightningStrike>> strikesByFrame = new HashMap<>();

   /**
    * @param presenter     the presenter for lightning strikes
    * @param windowMinutes the time span in minutes before each frame to load strikes for
    * @param region        the region to show strikes for
    */
   public LightningStrikesAnimation(LightningStrikesContract.Presenter presenter, VisibleRegion region, float windowMinutes) {
      this.presenter = presenter;
      this.region = region;
      this.windowMinutes = windowMinutes;
      this.fetcher = new StrikeFetcher();
   }

   // DependendAnimationDataSource

   @Override
   public void prepareFrames(final List<Date> dates, final OnFrameLoadedListener listener) {
      Preconditions.checkNotNull(listener);

      // Prepare data
      VisibleRegion effectiveRegion = getRegion();

      final int size = dates.size();
      // Shared by all fetch callbacks of this call. Results arrive in any order, so it counts
      // completions rather than positions, e.g. three dates report 1/3, 2/3, 3/3.
      final AtomicInteger counter = new AtomicInteger(0);

      for (final Date date : dates) {
         // Window start: e.g. a windowMinutes of 2.5 gives 150,000 ms before the frame date, and
         // the cast drops any fractional millisecond.
         final Date from = new Date(date.getTime() - (long) (windowMinutes * 60 * 1000));
         fetcher.fetch(effectiveRegion, from, date, new LightningStrikesContract.LoadLightningStrikesCallback() {
            @Override
            public void onLightningStrikesLoaded(List<LightningStrike> lightningStrikes) {
               strikesByFrame.put(date.toString(), lightningStrikes);
               listener.onFrameLoaded(counter.incrementAndGet(), size);
            }

            // A failed frame still moves the counter, so the listener reaches size.
            @Override
            public void onDataNotAvailable() {
               listener.onFrameLoaded(counter.incrementAndGet(), size);
            }
         });

      }
   }

   @Override
   public void prepareAnimation() {

   }

   // DependendAnimationDelegate

   @Override
   public void startAnimation() {
      presenter.removeLightningStrikes();
   }

   @Override
   public void stopAnimation() {
      fetcher.cancelAll();
      // Dropping the cached frames means a restart must call prepareFrames again before
      // updateFrame finds data.
      strikesByFrame.clear();
   }

   @Override
   public void updateFrame(final Animation animation, Date date) {
      // Cleared even when the frame has no strikes, so an empty frame shows an empty map.
      presenter.removeLightningStrikes();

      List<LightningStrike> strikes = strikesByFrame.get(date.toString());
      if (strikes != null && strikes.size() > 0) {
         presenter.presentLightningStrikes(strikes);
      }
   }

   @Override
   public boolean isFrameExist(Date date) {
      // Every date counts as a frame; dates with no data simply show nothing in updateFrame.
      return true;
   }

   private VisibleRegion getRegion() {
      return region;
   }

   /**
    * Keeps every request it starts so stopAnimation can cancel them all.
    */
   private class StrikeFetcher {
      private List<TextProductRequest<LightningStrikeArray>> requests = new ArrayList<>();

      void fetch(VisibleRegion region, Date from, Date to, final LightningStrikesContract.LoadLightningStrikesCallback callback) {
         TextProductRequest<LightningStrikeArray> request = VelocityWeatherAPI.observation().getLightningStrikes(
               region.farLeft, region.nearRight, from, to);

         request.executeAsync(new UIThreadAPICallback<LightningStrikeArray>() {
            @Override
            public void onResponse(LightningStrikeArray response) {
               callback.onLightningStrikesLoaded(response);
            }

            @Override
            public void onError(Error error) {
               callback.onDataNotAvailable();
            }
         });

         this.requests.add(request);
      }

      void cancelAll() {
         for (TextProductRequest<LightningStrikeArray> request : this.requests) {
            request.cancel();
         }
      }
   }
}
