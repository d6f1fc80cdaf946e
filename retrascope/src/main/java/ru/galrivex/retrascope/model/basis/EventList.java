package ru.galrivex.retrascope.model.basis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of events in the order they were added: a sensitivity list, the clocks of a guard or the
 * events of a test vector.
 */
public class EventList implements Iterable<Event> {

    /**
     * LinkedHashSet keeps insertion order and drops a duplicate, so adding the same event twice
     * leaves one entry.
     */
    private final Set<Event> events = new LinkedHashSet<>();

    public EventList() {
    }

    public void add(final Event event) {
        events.add(event);
    }

    public void addEvents(final Iterable<Event> list) {
        for (final Event event : list) {
            add(event);
        }
    }

    /**
     * @return a new list of the events.
     */
    public Collection<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }

    /**
     * The lists are compatible unless one wants a rising and the other a falling edge of the same
     * signal.
     */
    public boolean isCompatible(final EventList other) {
        // posedge clk against negedge clk is incompatible. posedge clk against clk, or against
        // posedge rst, is compatible. An empty list is compatible with any list.
        for (final Event event : events) {
            for (final Event otherEvent : other.events) {
                if (event.getRangedVariable().equals(otherEvent.getRangedVariable())
                        && event.getType() != Event.Type.ANY_EDGE
                        && otherEvent.getType() != Event.Type.ANY_EDGE
                        && event.getType() != otherEvent.getType()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Iterator<Event> iterator() {
        // Iterates a copy, so events added during the loop are allowed and the loop does not see
        // them.
        return getEvents().iterator();
    }

    @Override
    public int hashCode() {
        return events.hashCode();
    }

    @Override
    public boolean equals(final Object object) {
        return object instanceof EventList && events.equals(((EventList) object).events);
    }

    @Override
    public String toString() {
        return events.toString();
    }
}
