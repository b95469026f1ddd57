package com.bradanor.velocityweather.Map;

/**
 * A layer could not do what was asked of it.
 */
public class LayerException extends Exception {
}
