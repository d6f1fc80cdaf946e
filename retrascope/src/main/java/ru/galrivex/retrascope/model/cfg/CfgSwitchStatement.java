/*
 * Keeps the expression a switch branches on, while its case statements sit among its children.
 * setCondition and apply replace that expression, and deepCopy shares it with the copy.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.Map;

import ru.galrivex.fortress.expression.Node;

/**
 * Branches on the value of a condition; its children are the cases.
 */
public class CfgSwitchStatement extends CfgStatement {

    private Node condition;

    public CfgSwitchStatement(final Node condition) {
        this.condition = condition;
    }

    private CfgSwitchStatement(final CfgSwitchStatement statement) {
        super(statement);
        this.condition = statement.condition;
    }

    @Override
    public CfgStatementType getType() {
        return CfgStatementType.SWITCH;
    }

    public Node getCondition() {
        return condition;
    }

    public void setCondition(final Node condition) {
        this.condition = condition;
    }

    @Override
    public void apply(final Map<String, Node> bindings) {
        // Reassigns the field with the substituted result, then passes the same bindings to the
        // base class.
        condition = substitute(condition, bindings);
        super.apply(bindings);
    }

    @Override
    public CfgSwitchStatement deepCopy() {
        return new CfgSwitchStatement(this);
    }

    @Override
    public String getDescription() {
        // With id 3 and condition state, this reads 3 (state).
        return String.format("%s (%s)", getId(), condition);
    }
}
