package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.retrascope.model.basis.walker.ModelVisitor;

/**
 * Callbacks of a control-flow model walk. For a statement, the walker calls the Begin callback
 * of its kind, then onStatementBegin, visits the successors, then onStatementEnd and the End
 * callback of its kind.
 */
public interface CfgVisitor extends ModelVisitor {

    /**
     * Block, switch, case, loop, wait and assert each have a Begin and End pair here; the shared
     * onStatementBegin and onStatementEnd come from ModelVisitor.
     */
    void onBlockBegin(CfgBlockStatement block);

    void onBlockEnd(CfgBlockStatement block);

    void onSwitchBegin(CfgSwitchStatement switchNode);

    void onSwitchEnd(CfgSwitchStatement switchNode);

    void onCaseBegin(CfgCaseStatement caseNode);

    void onCaseEnd(CfgCaseStatement caseNode);

    void onLoopBegin(CfgLoopStatement loop);

    void onLoopEnd(CfgLoopStatement loop);

    void onWaitBegin(CfgWaitStatement wait);

    void onWaitEnd(CfgWaitStatement wait);

    void onAssertBegin(CfgAssertStatement assertStatement);

    void onAssertEnd(CfgAssertStatement assertStatement);
}
