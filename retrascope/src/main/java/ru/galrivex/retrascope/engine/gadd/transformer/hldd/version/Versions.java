package ru.galrivex.retrascope.engine.gadd.transformer.hldd.version;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * The SSA versions of one variable, and which of them holds its current value in a block.
 */
public final class Versions {
    private final NodeVariable original;
    private final List<NodeVariable> versions;
    /**
     * -1 means that the original variable holds the current value.
     */
    private int current = -1;

    public Versions(final NodeVariable original, final List<NodeVariable> versions) {
        this.original = original;
        // Copied, so changes to the caller's list do not reach this object; getVersions returns
        // this copy itself, not a read-only view.
        this.versions = new ArrayList<>(versions);
    }

    public NodeVariable getOriginal() {
        return original;
    }

    public List<NodeVariable> getVersions() {
        return versions;
    }

    void initValue() {
        current = -1;
    }

    NodeVariable getCurrent() {
        return current < 0 ? original : versions.get(current);
    }

    /**
     * @return the next unused version, or the original variable when all versions are used.
     */
    NodeVariable next() {
        // With two versions, successive calls give v1, v2, the original, the original. current
        // stops at the last index, so getCurrent still returns the last version after the versions
        // are used up.
        if (current + 1 < versions.size()) {
            current++;
            return versions.get(current);
        }
        return original;
    }
}
