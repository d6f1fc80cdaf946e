/*
 * Counts modules, module variables, processes, and the block and switch statements found inside
 * processes while a walker visits a model. onModelBegin zeroes the counters. Process begin and end
 * toggle insideProcess, which decides whether a statement is counted, and the backend reads the
 * totals after the walk.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;

final class CfgStatisticVisitor extends CfgEmptyVisitor {

    private int moduleNum;
    private int processNum;
    private int switchNum;
    private int blockNum;
    private int varNum;

    /**
     * True between onProcessBegin and onProcessEnd; statements seen while it is false are not
     * counted.
     */
    private boolean insideProcess;

    int getModuleNum() {
        return moduleNum;
    }

    int getProcessNum() {
        return processNum;
    }

    int getSwitchNum() {
        return switchNum;
    }

    int getBlockNum() {
        return blockNum;
    }

    int getVarNum() {
        return varNum;
    }

    @Override
    public void onModelBegin(final Model model) {
        //counters reset
        moduleNum = 0;

        processNum = 0;
        switchNum = 0;
        blockNum = 0;

        varNum = 0;
    }

    /**
     * Counts only blocks and switches within processes
     */
    @Override
    public void onStatementBegin(final Statement statement) {
        final boolean isBlock = statement instanceof CfgBlockStatement;
        final boolean isSwitch = statement instanceof CfgSwitchStatement;

        // Leaves when outside a process, or when the statement is neither a block nor a switch (&&
        // binds tighter than ||).
        if (!insideProcess || !isBlock && !isSwitch) {
            return;
        }

        if (isBlock) {
            blockNum++;
        } else {
            switchNum++;
        }
    }

    @Override
    public void onModuleBegin(final ru.galrivex.retrascope.model.basis.Module module) {
        moduleNum++;
        // Adds this module's variable count to the running total over all modules.
        varNum += module.getVariables().size();
    }

    @Override
    public void onProcessBegin(final ModuleProcess process) {
        processNum++;
        insideProcess = true;
    }

    @Override
    public void onProcessEnd(final ModuleProcess process) {
        insideProcess = false;
    }
}
