package ru.galrivex.retrascope.model.hldd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * A high-level decision diagram: the next value of one variable as a tree of nodes. An immediate
 * HLDD is combinational (the variable equals the value now); the others are registered (the value
 * is taken at the next step).
 */
public class Hldd {
    private NodeVariable variable;
    /**
     * Insertion-ordered. No shown node class overrides equals, so adding the same node object
     * twice keeps one copy.
     */
    private final Set<HlddNode> nodes = new LinkedHashSet<>();
    /**
     * Null until setRootNode is called. Setting the root does not add it to the node set.
     */
    private HlddNode rootNode;
    /**
     * Starts false; it can only be set, never cleared.
     */
    private boolean immediate;

    public Hldd(final NodeVariable variable) {
        this.variable = variable;
    }

    public NodeVariable getVariable() {
        return variable;
    }

    public void setVariable(final NodeVariable variable) {
        this.variable = variable;
    }

    public void addNode(final HlddNode node) {
        nodes.add(node);
    }

    public void removeNode(final HlddNode node) {
        nodes.remove(node);
    }

    /**
     * @return a copy of the node set, so the caller may remove nodes while iterating.
     */
    public Collection<HlddNode> getNodes() {
        return new ArrayList<>(nodes);
    }

    public HlddNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(final HlddNode rootNode) {
        this.rootNode = rootNode;
    }

    public void setImmediate() {
        immediate = true;
    }

    public boolean isImmediate() {
        return immediate;
    }

    @Override
    public String toString() {
        return String.valueOf(variable);
    }
}
