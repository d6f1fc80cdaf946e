// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Set operations that return new sets in the order of the first argument. */
public final class CollectionUtils {
    private CollectionUtils() {}

    public static <T> Set<T> uniteSets(Set<T> first, Set<T> second) {
        final Set<T> result = new LinkedHashSet<>(first);
        result.addAll(second);
        return result;
    }

    public static <T> Set<T> intersectSets(Set<T> first, Set<T> second) {
        final Set<T> result = new LinkedHashSet<>(first);
        result.retainAll(second);
        return result;
    }

    public static <T> Set<T> complementSets(Set<T> first, Set<T> second) {
        final Set<T> result = new LinkedHashSet<>(first);
        result.removeAll(second);
        return result;
    }

    public static <T> boolean areIntersectedSets(Set<T> first, Set<T> second) {
        return !Collections.disjoint(first, second);
    }
}
