/*
 * Declares the contract of an engine that simulates one process model. Callers set input values by
 * name or from transactions, then process an event list, then read the current state, inner and
 * output values and the transition coverage reached. The map forms return values keyed by variable
 * name, for the names given or with no names passed. How a step is computed is left to subclasses.
 */
package ru.galrivex.retrascope.engine.basis;

import java.util.Collection;
import java.util.Map;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.State;
import ru.galrivex.retrascope.result.test.Transaction;

/**
 * An engine that runs a model: inputs are set, then events are processed, and the state, the
 * variable values and the coverage reached can be read.
 */
public abstract class Simulator extends Engine {
    /**
     * Passes the single input type and the output type on to Engine.
     */
    protected Simulator(final String id, final EntityType inType, final EntityType outType) {
        super(id, inType, outType);
    }

    public abstract ModuleProcess getStaticModel();

    public abstract State getCurrentState();

    public abstract EfsmTransitionCoverage getCoverage();

    public abstract void processEvents(EventList events);

    public abstract void setInputValue(String name, NodeValue value);

    public abstract void setInputValues(Collection<Transaction> transactions);

    public abstract NodeValue getInnerValue(String name);

    public abstract Map<String, NodeValue> getInnerValues(Collection<String> names);

    public abstract Map<String, NodeValue> getInnerValues();

    public abstract NodeValue getOutputValue(String name);

    public abstract Map<String, NodeValue> getOutputValues(Collection<String> names);

    public abstract Map<String, NodeValue> getOutputValues();
}
