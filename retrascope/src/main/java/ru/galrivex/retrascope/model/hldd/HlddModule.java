package ru.galrivex.retrascope.model.hldd;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.Module;

/**
 * A module of HLDD processes: a copy of the source module's name and declarations (inputs and
 * outputs included) without its processes and nested modules.
 */
public class HlddModule extends Module {
    /**
     * Starts empty and is filled from outside through the set getUsedVariables returns.
     */
    private final Set<NodeVariable> usedVariables = new LinkedHashSet<>();

    public HlddModule(final Module module) {
        super(module);
        // Leaves no statements from the source module.
        removeAllStatements();
    }

    /**
     * @return the live set of the variables its HLDDs read or assign, as the variable analyzer
     * recorded them.
     */
    public Set<NodeVariable> getUsedVariables() {
        return usedVariables;
    }
}
