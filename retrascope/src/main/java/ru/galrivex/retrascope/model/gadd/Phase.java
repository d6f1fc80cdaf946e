package ru.galrivex.retrascope.model.gadd;

/**
 * A phase of a sequential process: the value of its phase variable. Phase 0 is the start of the
 * process body, phase k (k > 0) is the process suspended at its k-th wait statement.
 */
public final class Phase {
    private final int value;

    /**
     * The value is not checked; any int is accepted, negatives included.
     */
    public Phase(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Phase && ((Phase) obj).value == value;
    }

    @Override
    public int hashCode() {
        // The value itself is the hash, consistent with equals.
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
