package ru.galrivex.retrascope.model.cfg;

/**
 * A statement without children: a basic block, a wait or an assert.
 */
public abstract class CfgAtomicStatement extends CfgStatement {

    protected CfgAtomicStatement() {
    }

    /**
     * Copying goes through CfgStatement, which also copies the meta information and children.
     */
    protected CfgAtomicStatement(final CfgAtomicStatement statement) {
        super(statement);
    }
}
