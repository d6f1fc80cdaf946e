package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.retrascope.model.basis.Statement;

/**
 * A statement of a process body in the control-flow model.
 */
public abstract class CfgStatement extends Statement {

    protected CfgStatement() {
    }

    /**
     * Copies the meta information and deep copies the children.
     */
    protected CfgStatement(final CfgStatement statement) {
        super(statement, true);
    }

    /**
     * Redeclared abstract so that every concrete kind must name its CfgStatementType, which the
     * walker switches on.
     */
    @Override
    public abstract CfgStatementType getType();
}
