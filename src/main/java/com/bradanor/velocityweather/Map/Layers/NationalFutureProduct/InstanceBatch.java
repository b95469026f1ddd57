/*
 * Mutable holder that collects the product instances from two loaders, plus one forecast issued
 * time, until they are delivered together.
 */
package com.bradanor.velocityweather.Map.Layers.NationalFutureProduct;

import com.bradanor.velocityweather.Core.Models.ProductInstance;

import java.util.ArrayList;
import java.util.List;

class InstanceBatch {
    List<ProductInstance> instances = new ArrayList<>();
    String forecastIssuedTime = null;

    InstanceBatch(NationalFutureProductInstancesLoader loader) {}
}
