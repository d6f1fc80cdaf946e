package ru.galrivex.retrascope.engine.gadd.transformer.hldd.formula;

import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.hldd.HlddModel;

/*
* Builds hlddProcesses without phases. Only concurrent processes
* are handled; the per-process containers are reset when
* a new process begins.
* */
public class NoPhaseGaddFormulaVisitor extends GaddFormulaEmptyVisitor {

    /**
     * Set at each process begin and read by onProcessEnd and onBlockBegin for that same process.
     */
    private boolean isConcurrent;

    public NoPhaseGaddFormulaVisitor(HlddModel model) {
        super(model);
    }

    @Override
    public void onProcessBegin(ModuleProcess process) {
        // Assumes a CfgProcess. A non-concurrent process gets no HlddProcess and no invariant, and
        // its blocks are ignored.
        isConcurrent = ((CfgProcess) process).isConcurrent();
        if (isConcurrent) {
            super.onProcessBegin(process);
        }
    }

    @Override
    public void onProcessEnd(ModuleProcess process) {
        if (isConcurrent) {
            super.onProcessEnd(process);
        }
    }

    /*
     * This is purely, non-phased visitor.
    * From each block, records every assignment into the
    * variable-value map and the set of defined variables.
    * */
    @Override
    public void onBlockBegin(CfgBlockStatement blockStatement) {
        if (isConcurrent) {
            for (Assignment assignment: blockStatement.getAssignments()) {
                // Keyed by the left-hand node, so a later assignment to the same target replaces
                // the earlier value in the invariant.
                variableValueMap.put(assignment.getLeft().toNode(), assignment.getRight());
                definedVariables.add(assignment.getVariable());
            }
        }
    }

}
