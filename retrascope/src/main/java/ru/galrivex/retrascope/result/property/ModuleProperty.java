package ru.galrivex.retrascope.result.property;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * Properties of one module: its clock (may be null) and the properties of its processes, per
 * process name.
 */
public class ModuleProperty {
    private final NodeVariable clock;
    /**
     * Keeps the order in which processes are added.
     */
    private final Map<String, ProcessProperty> processMap = new LinkedHashMap<>();

    /**
     * A null clock is stored as given.
     */
    public ModuleProperty(final NodeVariable clock) {
        this.clock = clock;
    }

    public NodeVariable getClock() {
        return clock;
    }

    /**
     * @return the live map from process name to its properties.
     */
    public Map<String, ProcessProperty> getProcessMap() {
        return processMap;
    }
}
