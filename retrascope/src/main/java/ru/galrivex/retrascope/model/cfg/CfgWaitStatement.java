/*
 * Wait node of a process body: the events it reacts to and an optional condition, which is null
 * after the one-argument constructor. apply rewrites only the condition, never the events.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.EventList;

/**
 * Suspends the process until one of the events happens and the condition (if any) holds.
 */
public class CfgWaitStatement extends CfgAtomicStatement {

    /**
     * Constructors add the given events to this list of the statement's own instead of keeping the
     * caller's list, so later changes to that list do not reach the statement.
     */
    private final EventList eventList = new EventList();
    private Node condition;

    public CfgWaitStatement(final EventList eventList) {
        this(eventList, null);
    }

    public CfgWaitStatement(final EventList eventList, final Node condition) {
        this.eventList.addEvents(eventList);
        this.condition = condition;
    }

    private CfgWaitStatement(final CfgWaitStatement statement) {
        super(statement);
        this.eventList.addEvents(statement.eventList);
        this.condition = statement.condition;
    }

    @Override
    public CfgStatementType getType() {
        return CfgStatementType.WAIT;
    }

    /**
     * Returns the statement's own list, so events a caller adds to it belong to the statement.
     */
    public EventList getEventList() {
        return eventList;
    }

    /**
     * @return the condition, or null.
     */
    public Node getCondition() {
        return condition;
    }

    @Override
    public void apply(final Map<String, Node> bindings) {
        condition = substitute(condition, bindings);
    }

    @Override
    public CfgWaitStatement deepCopy() {
        return new CfgWaitStatement(this);
    }
}
