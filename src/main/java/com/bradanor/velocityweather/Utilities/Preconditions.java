/*
 * Static argument guards that throw NullPointerException for null and IllegalArgumentException for
 * empty, too small or wrongly typed values, returning the argument so a check can wrap an
 * assignment. Messages pass through String.valueOf, so a null message becomes the text "null".
 */
package com.bradanor.velocityweather.Utilities;

import java.util.List;
import java.util.Set;

public class Preconditions {
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  /**
   * String is final, so T here can only be String; behaves like checkNotEmpty.
   */
  public static <T extends String> T checkNotNullOrEmpty(T string, Object errorMessage) {
    if (string == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    if (string.isEmpty()) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return string;
  }

  /**
   * The List and Set overloads use raw bounds, so any element type is accepted.
   */
  public static <T extends List> T checkNotNullOrEmpty(T collection, Object errorMessage) {
    if (collection == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    if (collection.isEmpty()) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return collection;
  }

  public static <T extends Set> T checkNotNullOrEmpty(T collection, Object errorMessage) {
    if (collection == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    if (collection.isEmpty()) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return collection;
  }

  /**
   * size is a minimum, not an exact count: a 3-item list passes size 3 and 2 but fails 4.
   */
  public static <T extends List> T checkNotNullOrSize(T collection, int size, Object errorMessage) {
    if (collection == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    if (collection.size() < size) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return collection;
  }

  public static String checkNotEmpty(String string, Object errorMessage) {
    if (string == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    if (string.isEmpty()) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return string;
  }

  /**
   * A null reference fails with the fixed message "reference cannot be null"; the unchecked cast
   * cannot fail since isInstance already passed.
   */
  public static <T> T checkInstanceOf(Object reference, Class<T> superClass) {
    final Object result = checkNotNull(reference, "reference cannot be null");
    if (!superClass.isInstance(result)) {
      throw new IllegalArgumentException("reference must be inherited from " + superClass.getSimpleName());
    }
    return (T) result;
  }

  /**
   * Here too null gets the fixed message; only the type failure uses errorMessage.
   */
  public static <T> T checkInstanceOf(Object reference, Class<T> superClass, Object errorMessage) {
    final Object result = checkNotNull(reference, "reference cannot be null");
    if (!superClass.isInstance(result)) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return (T) result;
  }
}
