package ru.galrivex.retrascope.model.hldd;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an {@link Hldd}: a condition node, an edge or a terminal. It knows its depth in the
 * tree (its level), its parent and its children.
 */
public abstract class HlddNode {
    /**
     * Zero until setLevel is called; nothing here keeps it in step with the parent's level.
     */
    private int level;
    private HlddNode parent;
    private final List<HlddNode> children = new ArrayList<>();

    /**
     * Only stores the parent; this node is not added to the parent's children.
     */
    protected HlddNode(final HlddNode parent) {
        this.parent = parent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public HlddNode getParent() {
        return parent;
    }

    public void setParent(final HlddNode parent) {
        this.parent = parent;
    }

    /**
     * Adds a child. Adding a child that is already there changes nothing.
     */
    public void addChild(final HlddNode child) {
        // The contains check compares with equals, which no shown node class overrides, so only
        // the same object counts as present.
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    public List<HlddNode> getChildren() {
        // The live list, which HlddEdge clears directly.
        return children;
    }

    public boolean isTerminal() {
        return false;
    }
}
