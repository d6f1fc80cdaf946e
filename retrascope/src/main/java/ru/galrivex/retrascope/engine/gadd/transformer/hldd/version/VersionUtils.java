package ru.galrivex.retrascope.engine.gadd.transformer.hldd.version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddUtils;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.DecStatement;
import ru.galrivex.retrascope.model.basis.RangedVariableUtils;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableType;

/**
 * Helpers for the SSA versions of variables.
 */
public final class VersionUtils {
    private VersionUtils() {}

    /**
     * Maps the assignments of a block to target := value. An assignment to a versioned variable
     * targets its next unused version (the original variable once they are used up); later
     * assignments to the same target replace the value, and a slice or element assignment updates it.
     *
     * @param assignments the assignments of the block, in order.
     * @param registry the versions; their current values are advanced.
     * @param renameUses whether the variables read by a value are renamed to their current versions
     *                   (a variable without versions that is assigned at once and was assigned
     *                   before in the block is replaced by its value).
     * @return the targets with their values, in the order of the first assignment to each.
     */
    public static Map<NodeVariable, Node> getAssignmentMap(final Collection<Assignment> assignments,
                                                           final VersionRegistry registry,
                                                           final boolean renameUses) {
        final Map<NodeVariable, Node> result = new LinkedHashMap<>();
        for (final Assignment assignment : assignments) {
            Node value = assignment.getRight();
            // Uses are renamed before next() advances the target, so a := a + 1 reads the version
            // current before this assignment.
            if (renameUses) {
                for (final NodeVariable used : ExprUtils.getVariables(value)) {
                    final Versions versions = registry.getVersions(used);
                    // The current version differs from the variable only after an earlier
                    // assignment since initAllValues, so values of earlier blocks keep their
                    // original names.
                    if (versions != null && !versions.getCurrent().equals(used)) {
                        value = Transformer.substitute(value, used.getName(), versions.getCurrent());
                    } else if (versions == null && isAssignedAtOnce(used) && result.containsKey(used)) {
                        value = Transformer.substitute(value, used.getName(), result.get(used));
                    }
                }
            }
            final Versions versions = registry.getVersions(assignment.getVariable());
            // base is read before next(): a slice or element update merges the new bits into the
            // value before this assignment, not into the version being written.
            final Node base = versions != null ? versions.getCurrent() : assignment.getVariable();
            final NodeVariable target = versions != null ? versions.next() : assignment.getVariable();
            // A slice or an array element gives the new value of the whole variable.
            if (assignment.getLeft().ranged() || assignment.getLeft().indexed()) {
                // A value already in result wins over base. Once versions are used up, target
                // stays the original, and an unversioned variable always targets itself, so
                // repeated slice updates build on each other.
                value = RangedVariableUtils.transformNodeWithRanged(assignment.getLeft(), value,
                        result.getOrDefault(target, base));
            }
            // Put on an existing key keeps its first position in the LinkedHashMap, so the order
            // is that of first assignment.
            result.put(target, value);
        }
        return result;
    }

    /**
     * @return whether the variable (a VHDL variable, not a signal) takes an assigned value at once.
     */
    private static boolean isAssignedAtOnce(final NodeVariable variable) {
        return variable.getUserData() instanceof VariableData
                && VariableType.isRegister(((VariableData) variable.getUserData()).getVariableType());
    }

    /**
     * @return each original variable that has versions declared in the statement, with its
     * versions in the order of their numbers.
     */
    public static Map<NodeVariable, List<NodeVariable>> getVersionMap(final DecStatement statement) {
        final Map<NodeVariable, List<NodeVariable>> result = new LinkedHashMap<>();
        for (final NodeVariable variable : statement.getVariables()) {
            final NodeVariable original = GaddHlddUtils.getOriginalVariable(variable);
            if (original != null) {
                result.computeIfAbsent(original, key -> new ArrayList<>()).add(variable);
            }
        }
        for (final List<NodeVariable> versions : result.values()) {
            // The versions are sorted by number, so the order of the declaration list does not
            // matter.
            versions.sort(Comparator.comparingInt(GaddHlddUtils::getVersionNumber));
        }
        return result;
    }

    /**
     * @return the scalar variable standing for one element of an array; its user data is the
     * select operation it stands for.
     */
    public static NodeVariable getArrayElement(final NodeVariable array, final Node index) {
        final NodeOperation select = Nodes.select(array, index);
        final NodeVariable element = new NodeVariable(array.getName() + "_" + index, select.getDataType());
        // The select is kept as user data so the element can be mapped back to array and index.
        element.setUserData(select);
        return element;
    }
}
