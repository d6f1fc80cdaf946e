package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;

/**
 * A process of the control-flow model.
 */
public class CfgProcess extends ModuleProcess {

    /**
     * An unlabelled process with no events.
     */
    public CfgProcess() {
        this(null, new EventList(), false);
    }

    public CfgProcess(final String label, final EventList eventList, final boolean initial) {
        super(label, eventList, initial);
    }

    private CfgProcess(final CfgProcess process) {
        super(process, true);
    }

    /**
     * @return whether the body has no wait statement: the process runs through on each event of
     * its sensitivity list, so it needs no phases.
     */
    public boolean isConcurrent() {
        return !hasWait(this);
    }

    private static boolean hasWait(final Statement statement) {
        for (int i = 0; i < statement.getStatementNum(); i++) {
            final Statement child = statement.getStatement(i);
            if (child.isType(CfgStatementType.WAIT) || hasWait(child)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CfgProcess deepCopy() {
        return new CfgProcess(this);
    }
}
