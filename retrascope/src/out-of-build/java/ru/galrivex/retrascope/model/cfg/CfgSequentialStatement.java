package ru.galrivex.retrascope.model.cfg;

import java.util.List;

import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.util.LogMessage;

/**
 * A statement presenting a code block that has to be executed in sequence.
 * Only sequential statements can be nested inside it.
 */
abstract
class CfgSequentialStatement extends CfgStatement {

    //------ Constructors

    protected CfgSequentialStatement() {
    }

    protected CfgSequentialStatement(CfgSequentialStatement statement) {
        super(statement);
    }

    //------ Statements

    /**
     * Only sequential statements can be added; any other type is rejected.
     */

    @Override
    public void add(CfgStatement statement) {
        // A null statement also fails instanceof and is rejected with the same exception.
        if (!(statement instanceof CfgSequentialStatement)) {
            throw RetrascopeRuntimeException.makeException(LogMessage.WRONG_TYPE, statement);
        }

         super.add(statement);
    }

    @Override
    public void remove(CfgStatement statement) {
        // Removal is type-checked as well, mirroring add.
        if (!(statement instanceof CfgSequentialStatement)) {
            throw RetrascopeRuntimeException.makeException(LogMessage.WRONG_TYPE, statement);
        }
        super.remove(statement);
    }

    @Override
    public void addAll(List<CfgStatement> list) {
        InvariantChecks.checkNotNull(list);
        // Each element goes through add and is type-checked. On a rejected element, the elements
        // before it stay added.
        for (CfgStatement statement : list) {
            add(statement);
        }
    }

}
