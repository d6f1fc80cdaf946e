package ru.galrivex.retrascope.model.cfg;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.model.basis.EventList;

/**
 * A case of a switch: taken when the switch condition equals one of the values, or, for the
 * default case, none of the values of the other cases. Its children run in sequence. The events
 * are the edges the branch waits for ('EVENT in the condition of an 'if').
 */
public class CfgCaseStatement extends CfgStatement {

    /**
     * Duplicate values are kept once, in insertion order, and the equalities of the case condition
     * follow that order.
     */
    private final Set<NodeValue> values = new LinkedHashSet<>();
    private boolean isDefault;
    private final EventList eventList = new EventList();

    /**
     * A case made here has no values; when isDefault is false it gets values only through add.
     */
    public CfgCaseStatement(final boolean isDefault) {
        this.isDefault = isDefault;
    }

    public CfgCaseStatement(final Collection<NodeValue> values) {
        this.values.addAll(values);
    }

    public CfgCaseStatement(final NodeValue value) {
        this(Collections.singleton(value));
    }

    public CfgCaseStatement(final EventList eventList, final NodeValue value) {
        this(eventList, Collections.singleton(value));
    }

    public CfgCaseStatement(final EventList eventList, final Collection<NodeValue> values) {
        // The events are added to the case's own list, never stored as the argument object.
        this(values);
        this.eventList.addEvents(eventList);
    }

    private CfgCaseStatement(final CfgCaseStatement statement) {
        super(statement);
        this.values.addAll(statement.values);
        this.isDefault = statement.isDefault;
        this.eventList.addEvents(statement.eventList);
    }

    @Override
    public CfgStatementType getType() {
        return CfgStatementType.CASE;
    }

    /**
     * @return a new set of the values.
     */
    public Set<NodeValue> getValues() {
        return new LinkedHashSet<>(values);
    }

    public void add(final NodeValue value) {
        values.add(value);
    }

    /**
     * Leaves isDefault as it is; a non-default case left without values is ignored when the
     * default condition is built.
     */
    public void removeValues() {
        values.clear();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(final boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean hasEvents() {
        return !eventList.isEmpty();
    }

    /**
     * @return the events (an empty list when there are none).
     */
    public EventList getEventList() {
        // The returned list is the case's own, so changing it changes the case.
        return eventList;
    }

    @Override
    public CfgCaseStatement deepCopy() {
        return new CfgCaseStatement(this);
    }

    @Override
    public String getDescription() {
        // A default case shows "default" even if values were added to it.
        return String.format("%s %s%s", getId(), isDefault ? "default" : values,
                eventList.isEmpty() ? "" : " " + eventList);
    }
}
