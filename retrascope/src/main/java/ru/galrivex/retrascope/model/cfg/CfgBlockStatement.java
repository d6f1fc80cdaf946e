/*
 * Holds a basic block of the control-flow model: an ordered list of assignments and one flag that
 * says whether they are blocking. The flag is fixed at construction and covers every assignment,
 * including those added later with addAssignments. Uses, defines and apply all go through the
 * assignments in list order.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableType;

/**
 * A basic block: assignments done in order. Blocking assignments (variables) take effect at
 * once; non-blocking ones (signals) all read the values from before the block.
 */
public class CfgBlockStatement extends CfgAtomicStatement {

    private final List<Assignment> assignments = new ArrayList<>();
    private final boolean blocking;

    /**
     * A block of one assignment, non-blocking when the variable is a signal.
     */
    public CfgBlockStatement(final NodeVariable variable, final Node value) {
        // Only a variable whose user data is VariableData with a signal kind (input, output or
        // architecture signal) gives a non-blocking block. A REG variable gives a blocking block.
        // A variable without VariableData also gives a blocking block, because is() returns false
        // for it.
        this(new Assignment(variable, value), !VariableData.is(variable, VariableType::isSignal));
    }

    public CfgBlockStatement(final Assignment assignment, final boolean blocking) {
        this.assignments.add(assignment);
        this.blocking = blocking;
    }

    private CfgBlockStatement(final CfgBlockStatement block) {
        super(block);
        // Copies the list itself, so replacing entries through apply on one block does not change
        // the other. The Assignment objects are shared.
        this.assignments.addAll(block.assignments);
        this.blocking = block.blocking;
    }

    @Override
    public CfgStatementType getType() {
        return CfgStatementType.BASIC_BLOCK;
    }

    /**
     * @return a new list of the assignments, in order.
     */
    public List<Assignment> getAssignments() {
        // The list is a copy, so adding to it does not change the block; use addAssignments for
        // that.
        return new ArrayList<>(assignments);
    }

    public void addAssignments(final Collection<Assignment> list) {
        assignments.addAll(list);
    }

    public boolean blocking() {
        return blocking;
    }

    @Override
    public void apply(final Map<String, Node> bindings) {
        for (int i = 0; i < assignments.size(); i++) {
            // Each entry is replaced by the result of its own apply, and the list keeps its order.
            assignments.set(i, assignments.get(i).apply(bindings));
        }
    }

    @Override
    public Set<NodeVariable> getUses() {
        final Set<NodeVariable> uses = new LinkedHashSet<>();
        // Gathers the uses of all assignments in order. The set drops duplicates, so a variable
        // read by several assignments is listed once.
        for (final Assignment assignment : assignments) {
            uses.addAll(assignment.getUses());
        }
        return uses;
    }

    @Override
    public Set<NodeVariable> getDefines() {
        final Set<NodeVariable> defines = new LinkedHashSet<>();
        for (final Assignment assignment : assignments) {
            defines.addAll(assignment.getDefines());
        }
        return defines;
    }

    @Override
    public CfgBlockStatement deepCopy() {
        return new CfgBlockStatement(this);
    }

    @Override
    public String getDescription() {
        // Gives the id, then the assignment list, then " (non-blocking)" when the flag is false.
        // For example, a non-blocking block with id "basic_block_7" gives "basic_block_7 [...]
        // (non-blocking)". A blocking block adds nothing after the list.
        return String.format("%s %s%s", getId(), assignments, blocking ? "" : " (non-blocking)");
    }
}
