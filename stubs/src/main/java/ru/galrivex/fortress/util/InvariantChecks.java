// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.util;

public final class InvariantChecks {
    private InvariantChecks() {}

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException("Object is null");
        }
    }

    public static void checkTrue(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("Condition is false");
        }
    }

    public static void checkFalse(boolean condition) {
        checkTrue(!condition);
    }
}
