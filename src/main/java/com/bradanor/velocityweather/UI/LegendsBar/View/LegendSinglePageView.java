/*
 * One legend page showing a single palette as a left-to-right gradient, a title and dots marking
 * its pager page. showLegend fills the entries, title and gradient from the first palette;
 * showPageControl stores the page index and adds the dots; getLegendEntry splits the view width
 * evenly among the entries to hit-test a position.
 */
package com.bradanor.velocityweather.UI.LegendsBar.View;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class LegendSinglePageView extends LegendPageView {
  private View paletteView;
  private TextView titleView;
  private LinearLayout pageControl;
  private int page;

  private List<Legend.LegendEntry> entries = new ArrayList<>();

  public LegendSinglePageView(Context context) {
    super(context);

    initViews();
  }

  private void initViews() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.layout_legend_page, this, true);

    paletteView = findViewById(R.id.view_palette_legendpage);
    titleView = findViewById(R.id.textview_title_legenpage);
    pageControl = findViewById(R.id.pagecontrol_legendpage);
  }

  @Override
  public Legend.LegendEntry getLegendEntry(int position) {
    // Example: width 300 and 10 entries give slices of 30, so position 95 maps to index 3. A zero
    // width makes the slice 0 and returns null; with no entries the division yields infinity or
    // NaN, and the index check below then returns null.
    final float itemLength = (float) getWidth() / entries.size();

    if (itemLength <= 0) return null;

    // The cast truncates toward zero, so positions less than one slice left of 0 still give index
    // 0.
    final int itemIndex = (int) (position / itemLength);

    return itemIndex < entries.size() && itemIndex >= 0 ? entries.get(itemIndex) : null;
  }

  @Override
  public int getPage() {return page;}

  public void showLegend(String title, Legend legend) {
    Preconditions.checkNotNull(legend, "legend cannot be null");

    // With no palettes the view keeps whatever it showed before.
    if (CollectionUtils.isEmpty(legend.palettes)) return;

    setEntries(legend.palettes.get(0).items);
    setTitle(title);
    applyPalette(legend.palettes.get(0));
  }

  public void showPageControl(int page, int totalPages) {
    this.page = page;
    buildPageControl(totalPages);
  }

  private void applyPalette(Legend.LegendPalette palette) {

    GradientDrawable drawable = new GradientDrawable(
      GradientDrawable.Orientation.LEFT_RIGHT, palette.getColors());

    paletteView.setBackground(drawable);
  }

  private void setTitle(String title) {
    titleView.setText(title);
  }

  private void buildPageControl(int pages) {
    // Dots are 6 dp converted with the system density, e.g. density 2 gives 12 px dots with a 6 px
    // right margin; one params object is shared by every dot.
    int size = (int) (6 * Resources.getSystem().getDisplayMetrics().density);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);

    layoutParams.setMargins(0, 0, size / 2, 0);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;

    // A single page gets no dots.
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

  private void setEntries(List<Legend.LegendEntry> entries) {
    this.entries.clear();
    this.entries.addAll(entries);
  }
}
