package ru.galrivex.retrascope.model.hldd;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.expression.Node;

/**
 * An edge from a condition node to one child node. It is taken when one of its expressions holds
 * (a value of the parent's condition, or a boolean guard if the parent has no condition), or
 * always, if it is the default edge.
 */
public class HlddEdge extends HlddNode {
    private final List<Node> expressions = new ArrayList<>();
    /**
     * Once set, an edge stays default. Setting it does not clear the expressions already added.
     */
    private boolean isDefault;

    public HlddEdge(final HlddConditionNode parent) {
        super(parent);
    }

    /**
     * An edge has one child: adding another one replaces it.
     */
    @Override
    public void addChild(final HlddNode child) {
        // Clearing first keeps at most one child, even when the same child is added again.
        getChildren().clear();
        super.addChild(child);
    }

    public HlddNode getChild() {
        // Null before any child is added.
        return getChildren().isEmpty() ? null : getChildren().get(0);
    }

    public void addExpression(final Node expression) {
        expressions.add(expression);
    }

    public List<Node> getExpressions() {
        return expressions;
    }

    public void setDefault() {
        isDefault = true;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
