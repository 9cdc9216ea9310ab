package app.common;

import java.util.HashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Static utility methods related to {@link java.util.Map} instances.
 */
public final class Maps {

  /**
   * Shared instance; every useful member is static, so it carries no state.
   */
  public static final Maps INSTANCE = new Maps();

  private Maps() {}

  /**
   * Returns an empty {@link HashMap}.
   *
   * <p>The returned map is mutable and not thread-safe.
   */
  public static final <K, V> HashMap<K, V> newHashMap() {
    return new HashMap<K, V>();
  }

  /**
   * Returns a {@code HashMap} with only one element.
   */
  public static final <K, V> Map<K, V> hashMapOfPair(K key1, V value1) {
    return MapsKt.hashMapOf(TuplesKt.to(key1, value1));
  }

  /**
   * Returns a {@code HashMap} with two elements.
   */
  public static final <K, V> Map<K, V> hashMapOfPairs2(
      K key1, V value1, K key2, V value2) {
    return MapsKt.hashMapOf(TuplesKt.to(key1, value1), TuplesKt.to(key2, value2));
  }

  /**
   * Returns a {@code HashMap} with three elements.
   */
  public static final <K, V> Map<K, V> hashMapOfPairs3(
      K key1, V value1, K key2, V value2, K key3, V value3) {
    return MapsKt.hashMapOf(TuplesKt.to(key1, value1), TuplesKt.to(key2, value2), TuplesKt.to(key3, value3));
  }

  /**
   * Each call returns a new builder over its own empty HashMap.
   */
  public static final MapBuilder newBuilder() {
    return new MapBuilder();
  }

  /**
   * Single-use builder. After build, any further put or build throws IllegalStateException.
   */
  public static final class MapBuilder {
    private final Map<Object, Object> map = newHashMap();

    /** True while {@link #build} has not been called and {@link #put} is still valid. */
    private boolean built = true;

    public final MapBuilder put(Object key, Object value) {
      if (!built) {
        throw new IllegalStateException("Underlying map has already been built");
      }
      // A repeated key replaces the earlier value, as HashMap does.
      map.put(key, value);
      return this;
    }

    public final Map build() {
      if (!built) {
        throw new IllegalStateException("Underlying map has already been built");
      }
      // Clearing the flag locks the builder, because build hands out the backing map itself rather
      // than a copy.
      built = false;
      return map;
    }
  }
}
