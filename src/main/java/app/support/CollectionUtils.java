/*
 * Null-tolerant helpers for arrays, lists and sets: emptiness checks that treat null as empty,
 * copying an array into a list, a weak-keyed set, and a linear search that uses caller-supplied
 * equality.
 */
package app.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionUtils {
    public static <T> boolean isEmptyArray(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptyBytes(byte[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Throws NullPointerException on a null array, unlike the isEmpty helpers; null elements are
     * copied as they are.
     */
    public static <T> List<T> toList(T[] data) {
        List<T> list = new ArrayList<T>();
        for (T value : data) {
            list.add(value);
        }
        return list;
    }

    public static <T> Set<T> newWeakSet() {
        // Elements are held only weakly, so an element drops out once nothing else references it;
        // the set is not synchronized.
        return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
    }

    /**
     * Compares with the equalizer instead of equals and returns the first matching index, e.g. 1
     * for [a, b, b] and b, or -1 when nothing matches or the list is empty.
     */
    public static <T> int indexOf(List<? extends T> list, T value, Equalizer<T> equalizer) {
        for (int i = 0; i < list.size(); i++) {
            if (equalizer.areEqual(list.get(i), value)) {
                return i;
            }
        }

        return -1;
    }

    public static <T> Set<T> keySet(ConcurrentHashMap<T, ?> map) {
        if (map == null) {
            return null;
        }

        return map.keySet();
    }

    /**
     * Turns both null and empty into null, so callers need only one null check.
     */
    public static <T> List<T> nullIfEmpty(List<T> list) {
        return isEmptyList(list) ? null : list;
    }
}
