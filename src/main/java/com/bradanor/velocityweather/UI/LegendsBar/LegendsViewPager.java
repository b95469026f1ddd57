/*
 * A ViewPager of LegendPageView pages that looks up the legend entry at a horizontal position on
 * the selected page.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.UI.LegendsBar.View.LegendPageView;

public class LegendsViewPager extends ViewPager {
  public LegendsViewPager(Context context) {super(context);}

  public LegendsViewPager(Context context, AttributeSet attrs) {super(context, attrs);}

  public Legend.LegendEntry getLegendEntry(int position) {
    // Off-screen pages kept by the pager are children too, so the page is found by matching
    // getPage() against getCurrentItem(); no match gives null.
    for (int i = 0; i<getChildCount(); i++) {
      final LegendPageView view = (LegendPageView) getChildAt(i);

      if (view == null) continue;

      if (view.getPage() == getCurrentItem()) {
        return view.getLegendEntry(position);
      }
    }

    return null;
  }
}
