/*
 * Picks the first product instance in order of Duration.between distance to a date, returning it
 * only when within tolerance or when the date falls inside the list's time span; otherwise null.
 */
package com.bradanor.velocityweather.Utilities;

import com.bradanor.velocityweather.Core.Models.ProductInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class ProductInstanceHelper {

  private static int compareDistanceToDate(Date toDate, ProductInstance o1, ProductInstance o2) {
    return Long.compare(Duration.between(o1.date, toDate), Duration.between(o2.date, toDate));
  }

  private static int compareByTime(ProductInstance o1, ProductInstance o2) {
    return o1.date.compareTo(o2.date);
  }

  /**
   * Both sorts work on copies, leaving the caller's list order unchanged.
   */
  public static ProductInstance getNearest(List<ProductInstance> productInstances, Date date, float toleranceMinutes) {
    List<ProductInstance> sortedProductList = new ArrayList<>(productInstances);
    List<ProductInstance> timeSortedProductList = new ArrayList<>(productInstances);
    Collections.sort(sortedProductList, (o1, o2) -> compareDistanceToDate(date, o1, o2));
    Collections.sort(timeSortedProductList, (o1, o2) -> compareByTime(o1, o2));

    final ProductInstance product = CollectionUtils.getFirst(sortedProductList);
    final ProductInstance firstProduct = CollectionUtils.getFirst(timeSortedProductList);
    final ProductInstance lastProduct = CollectionUtils.getLast(timeSortedProductList);
    final Date firstProductDate = firstProduct.date;
    final Date lastProductDate = lastProduct.date;

    final int early = date.compareTo(firstProductDate);
    final int late = date.compareTo(lastProductDate);
    // Tolerance in milliseconds, e.g. 2 minutes gives 120000.
    final float millsInTolerance = toleranceMinutes * 60.0F * 1000.0F;
    final boolean withinTime = Math.abs(product.date.getTime() - date.getTime()) <= millsInTolerance;
    // Example: first instance by distance at 10:10, date 10:14, tolerance 2 fails the 4-minute
    // gap, yet 10:14 lies between first 10:00 and last 10:20, so it is still returned; at 10:25
    // the 10:20 instance is 5 minutes off and past the span, so null.
    return withinTime ? product : (early >= 0 && late <= 0) ? product : null;
  }
}
