/*
 * Walks an entity with a CfgStatisticVisitor in DFS_NO_RPT mode, then writes its five counters as
 * one formatted line to both the debug log and the debug writer.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.engine.cfg.CfgVisitorBackend;
import ru.galrivex.retrascope.model.basis.walker.WalkerMode;
import ru.galrivex.retrascope.util.Log;

public class CfgStatisticBackend extends CfgVisitorBackend {

    public static final String NAME = "statistic";

    /**
     * The placeholders take module, variable, process, switch and block counts in that order,
     * which the format call in start must match.
     */
    private static final String DEBUG_FMT = "engine=hdl-parser modules=%d variables=%d " +
            "processes=%d switches=%d blocks=%d\n";

    public CfgStatisticBackend() {
        super(NAME, new CfgStatisticVisitor(), WalkerMode.DFS_NO_RPT);
    }

    @Override
    public void start(final Entity entity) {
        // The walk must finish first so that the visitor's counters are filled before they are
        // read.
        super.start(entity);

        final int moduleNum = ((CfgStatisticVisitor) getVisitor()).getModuleNum();
        final int varNum = ((CfgStatisticVisitor) getVisitor()).getVarNum();
        final int processNum = ((CfgStatisticVisitor) getVisitor()).getProcessNum();
        final int switchNum = ((CfgStatisticVisitor) getVisitor()).getSwitchNum();
        final int blockNum = ((CfgStatisticVisitor) getVisitor()).getBlockNum();

        final String statistics = String.format(DEBUG_FMT, moduleNum, varNum,
                processNum, switchNum, blockNum);
        Log.debug(statistics);
        debugWrite(statistics);
    }
}
