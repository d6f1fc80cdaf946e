package ru.galrivex.retrascope.model.gadd;

import edu.uci.ics.jung.graph.Graph;

import java.util.Map;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.PhaseSeqEdge;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.cfg.CfgModel;

/**
 * A GADD model: a CFG model in GADD normal form (each sequential process is one tool-added switch
 * on its phase variable), the phase-sequence graph of each process and the clock of each module.
 */
public class GaddModel extends Entity {
    public static final EntityType TYPE = EntityType.get("gadd");

    private final CfgModel model;
    private final Map<ModuleProcess, Graph<Phase, PhaseSeqEdge>> processPhaseMap;
    /**
     * Module name to clock; a module without a clock has no entry.
     */
    private final Map<String, NodeVariable> clockMap;

    /**
     * The maps are stored as given, not copied, so later changes by the caller show in this model.
     */
    public GaddModel(final CfgModel model,
            final Map<ModuleProcess, Graph<Phase, PhaseSeqEdge>> processPhaseMap,
            final Map<String, NodeVariable> clockMap) {
        super(TYPE);
        this.model = model;
        this.processPhaseMap = processPhaseMap;
        this.clockMap = clockMap;
    }

    public CfgModel getModel() {
        return model;
    }

    public Map<ModuleProcess, Graph<Phase, PhaseSeqEdge>> getProcessPhaseMap() {
        return processPhaseMap;
    }

    public boolean hasClock(final String moduleName) {
        return clockMap.containsKey(moduleName);
    }

    /**
     * Null for a module without a clock; use hasClock to tell that case apart.
     */
    public NodeVariable getClock(final String moduleName) {
        return clockMap.get(moduleName);
    }

    @Override
    public String toString() {
        // Prints only the number of processes, not their phase graphs.
        return String.format("gadd model: processes=%d clocks=%s", processPhaseMap.size(), clockMap);
    }
}
