/*
 * Pairs a signal target with the kind of change that triggers on it. Equality and hashing use both
 * parts, so a rising and a falling edge of the same signal are two distinct events.
 */
package ru.galrivex.retrascope.model.basis;

import java.util.Objects;

import ru.galrivex.castle.ast.RangedVariable;

/**
 * An edge or any change of a signal.
 */
public class Event {

    public enum Type {
        POSITIVE_EDGE,
        NEGATIVE_EDGE,
        /**
         * Matches any change; EventList.isCompatible never reports a conflict for an event of this
         * type.
         */
        ANY_EDGE
    }

    private final RangedVariable rangedVariable;
    private final Type type;

    /**
     * An event on any change of the signal.
     */
    public Event(final RangedVariable rangedVariable) {
        this(rangedVariable, Type.ANY_EDGE);
    }

    public Event(final RangedVariable rangedVariable, final Type type) {
        this.rangedVariable = rangedVariable;
        this.type = type;
    }

    public RangedVariable getRangedVariable() {
        return rangedVariable;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rangedVariable, type);
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof Event)) {
            return false;
        }
        final Event other = (Event) object;
        return rangedVariable.equals(other.rangedVariable) && type == other.type;
    }

    @Override
    public String toString() {
        // An edge prints with a posedge or negedge prefix, as in posedge clk; ANY_EDGE prints only
        // the target, e.g. clk.
        switch (type) {
            case POSITIVE_EDGE:
                return "posedge " + rangedVariable;
            case NEGATIVE_EDGE:
                return "negedge " + rangedVariable;
            default:
                return rangedVariable.toString();
        }
    }
}
