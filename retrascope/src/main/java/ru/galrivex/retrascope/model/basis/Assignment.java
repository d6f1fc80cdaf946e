package ru.galrivex.retrascope.model.basis;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.castle.ast.UseDef;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;

/**
 * {@code target[:range] := expression}; an empty assignment has neither. Assignments do not
 * change: {@link #apply} makes a new one.
 */
public class Assignment implements UseDef {

    private final RangedVariable left;
    private final Node right;

    public Assignment() {
        // The cast picks this constructor; a bare null would match both two-argument constructors
        // and not compile.
        this((RangedVariable) null, null);
    }

    public Assignment(final RangedVariable left, final Node right) {
        this.left = left;
        this.right = right;
    }

    public Assignment(final NodeVariable variable, final Node right) {
        this(new RangedVariable(variable), right);
    }

    public RangedVariable getLeft() {
        return left;
    }

    public Node getRight() {
        return right;
    }

    /**
     * Same node as getRight.
     */
    public Node getValue() {
        return right;
    }

    public NodeVariable getVariable() {
        return left == null ? null : left.getVariable();
    }

    /**
     * The target as the simulator reads it: the variable and, for a slice, its bounds.
     */
    public ru.galrivex.retrascope.model.basis.RangedVariable getRangedVariable() {
        if (left == null) {
            return null;
        }
        // Only a slice keeps its bounds, high then low. An indexed element is reported as the
        // whole variable, because getExpression then yields the whole new array.
        if (left.ranged() && !left.indexed()) {
            return new ru.galrivex.retrascope.model.basis.RangedVariable(left.getVariable(),
                    new Range(left.getRange().getHigh(), left.getRange().getLow()));
        }
        return new ru.galrivex.retrascope.model.basis.RangedVariable(left.getVariable(), null);
    }

    /**
     * The value assigned to the variable of {@link #getRangedVariable}: for an array element, the
     * whole new array.
     */
    public Node getExpression() {
        return left != null && left.indexed() ? RangedVariableUtils.transformNodeWithRanged(left, right) : right;
    }

    /**
     * @return a new assignment with the named variables replaced by the mapped nodes; the target
     * is renamed only to a variable.
     */
    public Assignment apply(final Map<String, Node> bindings) {
        // An empty target stays null. The new assignment shares no state with this one, which
        // keeps its target and expression.
        return new Assignment(left == null ? null : RangedVariableUtils.substitute(left, bindings),
                Statement.substitute(right, bindings));
    }

    /**
     * The variables the expression reads, and for a slice or an array element the target
     * variable and its indices.
     */
    @Override
    public Set<NodeVariable> getUses() {
        // Insertion order puts expression variables first, then target uses, each variable once.
        final Set<NodeVariable> uses = new LinkedHashSet<>();
        if (right != null) {
            uses.addAll(ExprUtils.getVariables(right));
        }
        // A plain target is only defined, not read. A slice or element write keeps the other bits,
        // and its indices are read, so both count as uses.
        if (left != null && (left.ranged() || left.indexed())) {
            uses.addAll(left.getUses());
        }
        return uses;
    }

    @Override
    public Set<NodeVariable> getDefines() {
        // A new mutable set on each call. It holds the whole variable even for a slice, and is
        // empty for an empty assignment.
        return left == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Collections.singleton(left.getVariable()));
    }

    @Override
    public int hashCode() {
        // Target and expression both take part, so two empty assignments are equal.
        return Objects.hash(left, right);
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof Assignment)) {
            return false;
        }
        final Assignment other = (Assignment) object;
        return Objects.equals(left, other.left) && Objects.equals(right, other.right);
    }

    @Override
    public String toString() {
        return String.format("%s := %s", left, right);
    }
}
