/*
 * Base for one page of the legend pager: a subclass maps an x position to its entry and reports
 * its pager index.
 */
package com.bradanor.velocityweather.UI.LegendsBar.View;

import android.content.Context;
import android.widget.LinearLayout;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;

public abstract class LegendPageView extends LinearLayout {

  public LegendPageView(Context context) {super(context);}

  public abstract Legend.LegendEntry getLegendEntry(int position);

  public abstract int getPage();
}
