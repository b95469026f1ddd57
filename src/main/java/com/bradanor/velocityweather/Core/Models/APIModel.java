package com.bradanor.velocityweather.Core.Models;

/**
 * Base type of every model that the API delivers, single objects and lists alike.
 */
public abstract class APIModel {
}
