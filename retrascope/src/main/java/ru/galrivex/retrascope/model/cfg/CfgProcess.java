package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.ModuleProcess;

/**
 * A process of the control-flow model.
 */
public class CfgProcess extends ModuleProcess {

    /**
     * An unlabelled process with no events.
     */
    public CfgProcess() {
        // The process has a null label and is not initial.
        this(null, new EventList(), false);
    }

    public CfgProcess(final String label, final EventList eventList, final boolean initial) {
        super(label, eventList, initial);
    }

    private CfgProcess(final CfgProcess process) {
        super(process, true);
    }

    /**
     * @return whether the process is a concurrent statement: its body is one block of assignments,
     * as a concurrent signal assignment gives. It needs no phases; any other process (a process
     * statement with a sensitivity list or waits) is sequential and gets a phase variable.
     */
    public boolean isConcurrent() {
        // For example, a body of one basic block is concurrent; a block followed by a wait, or a
        // single switch, is not.
        return getStatementNum() == 1 && getStatement(0).isType(CfgStatementType.BASIC_BLOCK);
    }

    @Override
    public CfgProcess deepCopy() {
        return new CfgProcess(this);
    }
}
