/*
 * One legend page showing three palettes side by side, each as a left-to-right gradient in its own
 * view, with dots marking its pager page. showLegend gathers every palette's entries into one list
 * and paints the first three palettes; getLegendEntry splits the whole view width evenly over that
 * combined list, so entries from all palettes share one hit-test scale.
 */
package com.bradanor.velocityweather.UI.LegendsBar.View;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class LegendTrioPageView extends LegendPageView {
  View rainView;
  View snowView;
  View mixedView;
  LinearLayout pageControl;
  private int page;

  /**
   * Items of all palettes concatenated in palette order, not only of the three that are drawn.
   */
  private List<Legend.LegendEntry> entries = new ArrayList<>();

  public LegendTrioPageView(Context context) {
    super(context);

    initViews();
  }

  private void initViews() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.layout_legend_trio_page, this, true);

    rainView = findViewById(R.id.view_rain_legend_trio_page);
    snowView = findViewById(R.id.view_snow_legend_trio_page);
    mixedView = findViewById(R.id.view_mixed_legend_trio_page);
    pageControl = findViewById(R.id.pagecontrol_legendpage);
  }

  private void applyRainPalette(Legend.LegendPalette palette) {
    applyPalette(rainView, palette);
  }

  private void applySnowPalette(Legend.LegendPalette palette) {
    applyPalette(snowView, palette);
  }

  @Override
  public Legend.LegendEntry getLegendEntry(int position) {
    // Example: three palettes of 5 items on a 300-wide view give 15 slices of 20, so position 130
    // lands on index 6, the second item of palette 1. Zero width or no entries returns null, as in
    // the single-palette page.
    final float itemLength = (float) getWidth() / entries.size();

    if (itemLength <= 0) return null;

    final int itemIndex = (int) (position / itemLength);

    return itemIndex < entries.size() && itemIndex >= 0 ? entries.get(itemIndex) : null;
  }

  @Override
  public int getPage() {return page;}

  public void showLegend(Legend legend) {
    Preconditions.checkNotNull(legend, "legend cannot be null");

    // Past this check at least three palettes are required; fewer makes the get calls below throw
    // IndexOutOfBoundsException.
    if (CollectionUtils.isEmpty(legend.palettes)) return;

    setEntries(legend);
    // Index 0 paints rain, 1 mixed and 2 snow; any further palettes only add entries.
    applyRainPalette(legend.palettes.get(0));
    applyMixedPalette(legend.palettes.get(1));
    applySnowPalette(legend.palettes.get(2));
  }

  public void showPageControl(int page, int totalPages) {
    this.page = page;
    buildPageControl(totalPages);
  }

  private void applyMixedPalette(Legend.LegendPalette palette) {
    applyPalette(mixedView, palette);
  }

  private void applyPalette(View view, Legend.LegendPalette palette) {
    GradientDrawable drawable = new GradientDrawable(
      GradientDrawable.Orientation.LEFT_RIGHT, palette.getColors());

    view.setBackground(drawable);
  }

  private void buildPageControl(int pages) {
    // Dots are 6 dp in pixels from the system density with half that as right margin; no dots are
    // added for one page or fewer, and the dot at index page uses the on drawable.
    int size = (int) (6 * Resources.getSystem().getDisplayMetrics().density);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);

    layoutParams.setMargins(0, 0, size / 2, 0);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;

    if (pages <= 1) return;

    for (int i = 0 ; i < pages ; i++) {
      if (i != page) {
        final View view = new View(getContext());
        view.setLayoutParams(layoutParams);
        view.setBackgroundResource(R.drawable.wm_legend_pagecontrol_off);
        pageControl.addView(view);
      } else {
        final View view = new View(getContext());
        view.setLayoutParams(layoutParams);
        view.setBackgroundResource(R.drawable.wm_legend_pagecontrol_on);
        pageControl.addView(view);
      }
    }
  }

  private void setEntries(Legend legend) {
    entries.clear();

    for (Legend.LegendPalette palette: legend.palettes) {
      entries.addAll(palette.items);
    }
  }
}
