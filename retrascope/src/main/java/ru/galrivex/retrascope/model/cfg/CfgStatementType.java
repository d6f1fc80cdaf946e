package ru.galrivex.retrascope.model.cfg;

/**
 * Kinds of the statements of a control-flow model.
 */
public enum CfgStatementType {
    /**
     * MODULE and PROCESS get no kind callback in CfgDfsWalker.
     */
    MODULE,
    PROCESS,
    ASSERT,
    BASIC_BLOCK,
    CASE,
    SWITCH,
    LOOP,
    WAIT
}
