package ru.galrivex.retrascope.result.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

/**
 * Properties of one process: the conditions whose reachability is checked, the guarded actions
 * that reset it and the state it has after a reset.
 */
public class ProcessProperty {
    /**
     * Kept in the order they are added.
     */
    private final List<Node> properties = new ArrayList<>();
    private final Collection<GuardedAction> rstGuardedActions = new ArrayList<>();
    /**
     * Fixed at construction; only the two collections grow.
     */
    private final Node initValueState;

    public ProcessProperty(final Node initValueState) {
        this.initValueState = initValueState;
    }

    /**
     * @return the live list of the conditions to reach.
     */
    public List<Node> getProperties() {
        return properties;
    }

    /**
     * @return the live collection of the reset guarded actions.
     */
    public Collection<GuardedAction> getRstGuardedAction() {
        return rstGuardedActions;
    }

    public Node getInitValueState() {
        return initValueState;
    }
}
