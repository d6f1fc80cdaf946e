/*
 * Holds a condition and a severity for an assert step in the control-flow model. apply rewrites
 * the condition with variable bindings, and deepCopy makes an independent statement that holds the
 * same condition and severity.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.Map;

import ru.galrivex.fortress.expression.Node;

/**
 * Reports with the severity when the condition does not hold.
 */
public class CfgAssertStatement extends CfgAtomicStatement {

    public enum Severity {
        NOTE,
        WARNING,
        ERROR,
        FAILURE
    }

    private Node condition;
    private final Severity severity;

    public CfgAssertStatement(final Node condition, final Severity severity) {
        this.condition = condition;
        this.severity = severity;
    }

    private CfgAssertStatement(final CfgAssertStatement statement) {
        super(statement);
        // The copy refers to the same condition node. A later apply on either statement only
        // reassigns that statement's own field.
        this.condition = statement.condition;
        this.severity = statement.severity;
    }

    @Override
    public CfgStatementType getType() {
        return CfgStatementType.ASSERT;
    }

    public Node getCondition() {
        return condition;
    }

    public Severity getSeverity() {
        return severity;
    }

    @Override
    public void apply(final Map<String, Node> bindings) {
        // Each binding is substituted in turn, in the map's iteration order. A null condition
        // stays null.
        condition = substitute(condition, bindings);
    }

    @Override
    public CfgAssertStatement deepCopy() {
        return new CfgAssertStatement(this);
    }
}
