/*
 * Holds the assignment at the end of an HLDD path: the target variable and its value expression,
 * both fixed when the node is built. isTerminal returns true, which marks where a descent stops.
 */
package ru.galrivex.retrascope.model.hldd;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;

/**
 * A leaf that means "target := value".
 */
public class HlddTerminalNode extends HlddNode {
    private final NodeVariable target;
    private final Node value;

    /**
     * The node has a null parent until setParent is called.
     */
    public HlddTerminalNode(final NodeVariable target, final Node value) {
        this(null, target, value);
    }

    public HlddTerminalNode(final HlddEdge parent, final NodeVariable target, final Node value) {
        super(parent);
        this.target = target;
        this.value = value;
    }

    public NodeVariable getTargetVariable() {
        return target;
    }

    public Node getValue() {
        return value;
    }

    @Override
    public boolean isTerminal() {
        return true;
    }
}
