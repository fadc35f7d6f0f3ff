/*
 * Shares one value per key among callers and counts its users. acquire creates a value through
 * create the first time a key is seen and returns that same value afterwards. release lowers the
 * count and calls destroy when it reaches zero. Subclasses supply key derivation, creation and
 * destruction. Both public methods are synchronized on the cache.
 */
package cache.refcounted;

import com.teltetix.androidkit.ezcast.ApiBuilder;

import java.util.HashMap;
import java.util.Map;

public abstract class RefCountedCache<T, K> {
  private Map<K, T> valuesByKey;

  private HashMap<T, Integer> refCounts;

  public RefCountedCache() {
    valuesByKey = new HashMap<>();
    refCounts = new HashMap<>();
  }

  public synchronized T acquire(ApiBuilder<?> apiBuilder) {
    T value;
    if (valuesByKey.containsKey(keyOf(apiBuilder))) {
      value = valuesByKey.get(keyOf(apiBuilder));
      // Counts are keyed by the value itself, so values need stable equals and hashCode. Two
      // acquires give a count of 2; the first release leaves 1, and the second removes and
      // destroys the value.
      refCounts.put(value, refCounts.get(value) + 1);
    } else {
      value = create(apiBuilder);
      refCounts.put(value, 1);
      valuesByKey.put(keyOf(apiBuilder), value);
    }
    return value;
  }

  /**
   * The builder must give the same key as at acquire, because the map entry is removed by
   * keyOf(apiBuilder). A value with no count is ignored.
   */
  public synchronized void release(T value, ApiBuilder<?> apiBuilder) {
    if (refCounts.containsKey(value)) {
      final int refCount = refCounts.get(value);
      if (refCount - 1 == 0) {
        valuesByKey.remove(keyOf(apiBuilder));
        refCounts.remove(value);
        destroy(value, apiBuilder);
      } else {
        refCounts.put(value, refCount - 1);
      }
    }
  }

  protected abstract T create(ApiBuilder<?> apiBuilder);

  protected abstract K keyOf(ApiBuilder<?> apiBuilder);

  protected abstract void destroy(T value, ApiBuilder<?> apiBuilder);
}
