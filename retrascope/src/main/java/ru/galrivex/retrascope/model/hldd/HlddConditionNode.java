package ru.galrivex.retrascope.model.hldd;

import ru.galrivex.fortress.expression.Node;

/**
 * A decision node. With a condition, its edges carry the values the condition is compared with;
 * without one (a root), its edges carry whole boolean path conditions.
 */
public class HlddConditionNode extends HlddNode {
    private final Node condition;

    public HlddConditionNode() {
        // A root: no parent edge and no condition, so hasCondition is false and its edges carry
        // path conditions.
        this(null, null);
    }

    public HlddConditionNode(final HlddEdge parent, final Node condition) {
        super(parent);
        this.condition = condition;
    }

    public Node getCondition() {
        return condition;
    }

    public boolean hasCondition() {
        return condition != null;
    }
}
