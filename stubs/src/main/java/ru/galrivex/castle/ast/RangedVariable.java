// Stand-in for ru.galrivex.castle: a small working replacement written from this project's calls.
package ru.galrivex.castle.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;

/**
 * An assignment or event target: a variable, optionally with array indices (one per dimension)
 * and a bit range, as in a(i)(7 downto 4).
 */
public final class RangedVariable implements UseDef {
    private final NodeVariable variable;
    private final List<Node> indices;
    private final Range range;

    public RangedVariable(NodeVariable variable) {
        this(variable, null, null);
    }

    /** indices and range may be null. */
    public RangedVariable(NodeVariable variable, List<Node> indices, Range range) {
        this.variable = Objects.requireNonNull(variable);
        this.indices = indices == null ? Collections.emptyList() : new ArrayList<>(indices);
        this.range = range;
    }

    public NodeVariable getVariable() {
        return variable;
    }

    public String getName() {
        return variable.getName();
    }

    public boolean ranged() {
        return range != null;
    }

    public Range getRange() {
        return range;
    }

    public boolean indexed() {
        return !indices.isEmpty();
    }

    public List<Node> getIndices() {
        return indices;
    }

    /** The target as an expression: the variable, SELECT per index, then BVEXTRACT(high, low, .). */
    public Node toNode() {
        Node result = variable;
        for (final Node index : indices) {
            result = Nodes.select(result, index);
        }
        return range == null ? result : Nodes.bvextract(range.getHigh(), range.getLow(), result);
    }

    /** The variable and the variables of its indices and range bounds. */
    @Override
    public Set<NodeVariable> getUses() {
        return new LinkedHashSet<>(ExprUtils.getVariables(toNode()));
    }

    @Override
    public Set<NodeVariable> getDefines() {
        return new LinkedHashSet<>(Collections.singleton(variable));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RangedVariable && variable.equals(((RangedVariable) obj).variable)
                && indices.equals(((RangedVariable) obj).indices) && Objects.equals(range, ((RangedVariable) obj).range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(variable, indices, range);
    }

    @Override
    public String toString() {
        return toNode().toString();
    }
}
