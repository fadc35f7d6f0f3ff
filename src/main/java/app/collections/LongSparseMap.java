/*
 * Keeps long keys in ascending order in one array, with each value at the same position in a
 * parallel array, and finds entries by binary search over the first size slots. get and
 * replaceIfPresent both go through indexOfKey and look only at the sign of its result.
 * replaceIfPresent writes in place, while copyWith builds a fresh map that leaves out null values
 * and places the new entry in key order.
 */
package app.collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Map from sorted long keys to values, backed by parallel arrays.
 */
public final class LongSparseMap {
    /**
     * Count of leading array entries that indexOfKey searches.
     */
    private final int size;
    @NotNull
    private final long[] keys;
    @NotNull
    private final Object[] values;

    public LongSparseMap(int size, @NotNull long[] keys, @NotNull Object[] values) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(values, "values");
        this.size = size;
        // The arrays are kept by reference, not copied, so writes made by replaceIfPresent are
        // visible to anyone else holding them.
        this.keys = keys;
        this.values = values;
    }

    @Nullable
    public final Object get(long key) {
        int index = indexOfKey(key);
        if (index >= 0) {
            return values[index];
        }
        return null;
    }

    /**
     * Returns a new map with the non-null entries of this one and the given entry inserted in key order.
     */
    @NotNull
    public final LongSparseMap copyWith(long key, @Nullable Object value) {
        int size = this.size;

        // Counts non-null values across the whole values array, so slots nulled through
        // replaceIfPresent are dropped from the copy.
        int nonNullCount = 0;
        for (Object object : this.values) {
            if (object != null) {
                ++nonNullCount;
            }
        }

        int newSize = nonNullCount + 1;

        long[] newKeys = new long[newSize];
        Object[] newValues = new Object[newSize];
        if (newSize > 1) {
            int insertIndex = newKeys.length;
            int newIndex = 0;
            int oldIndex = 0;
            // Copies non-null entries whose keys are not above key, up to the first larger key.
            // The new entry then takes the next slot, and the loop breaks without advancing
            // oldIndex, so the second loop copies that larger key. With keys 1, 3, 5 and key 4 the
            // result is 1, 3, 4, 5.
            while (newIndex < insertIndex && oldIndex < size) {
                long oldKey = this.keys[oldIndex];
                Object oldValue = this.values[oldIndex];
                if (oldKey > key) {
                    newKeys[newIndex] = key;
                    newValues[newIndex] = value;
                    ++newIndex;
                    break;
                } else if (oldValue != null) {
                    newKeys[newIndex] = oldKey;
                    newValues[newIndex] = oldValue;
                    ++newIndex;
                }
                ++oldIndex;
            }
            // Every old key was at most key, so the new entry goes in the last slot; with keys 1,
            // 3, 5 and key 7 it lands at index 3.
            if (oldIndex == size) {
                newKeys[newKeys.length - 1] = key;
                newValues[newValues.length - 1] = value;
            } else {
                while (newIndex < newKeys.length) {
                    long oldKey = this.keys[oldIndex];
                    Object oldValue = this.values[oldIndex];
                    if (oldValue != null) {
                        newKeys[newIndex] = oldKey;
                        newValues[newIndex] = oldValue;
                        ++newIndex;
                    }
                    ++oldIndex;
                }
            }
        } else {
            // There are no non-null old entries, so the copy holds only the given entry.
            newKeys[0] = key;
            newValues[0] = value;
        }
        return new LongSparseMap(newKeys.length, newKeys, newValues);
    }

    /**
     * Sets the value for an existing key; returns false when the key is absent.
     */
    public final boolean replaceIfPresent(long key, @Nullable Object value) {
        int index = indexOfKey(key);
        if (index < 0) {
            return false;
        }
        // Storing null keeps the key findable: get then returns null, but copyWith leaves the
        // entry out.
        values[index] = value;
        return true;
    }

    // Binary search over the first size keys; a negative result means the key is absent.
    private final int indexOfKey(long key) {
        int high = size - 1;
        int low = 0;

        // An empty map has no keys, so every key is absent.
        if (high == -1) {
            return -1;
        } else if (high == 0) {
            if (keys[0] == key) {
                return 0;
            } else if (keys[0] > key) {
                return -2;
            } else {
                return -1;
            }
        } else {
            while (low <= high) {
                // The unsigned shift halves the sum without it turning negative on int overflow.
                int midIndex = (low + high) >>> 1;
                long cmp = (keys[midIndex] - key);

                if (cmp < 0) {
                    low = midIndex + 1;
                } else if (cmp > 0) {
                    high = midIndex - 1;
                } else {
                    return midIndex;
                }
            }
            // Encodes insertion point low as -(low + 1), which stays negative even for insertion
            // point 0.
            return -(low + 1);
        }
    }
}
