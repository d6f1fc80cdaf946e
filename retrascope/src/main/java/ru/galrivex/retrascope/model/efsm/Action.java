package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;

/**
 * The action of a transition: assignments done in order, each seeing the results of the earlier
 * ones.
 */
public class Action {
  private final List<Assignment> assignments;

  /**
   * The flag is true at every call site and is not kept.
   */
  public Action(final Assignment assignment, final boolean flag) {
    this(Collections.singletonList(assignment), flag);
  }

  /**
   * Empty assignments (with neither target nor value) do nothing and are not kept.
   */
  public Action(final List<Assignment> assignments, final boolean flag) {
    InvariantChecks.checkNotNull(assignments);
    this.assignments = new ArrayList<>();
    for (final Assignment assignment : assignments) {
      // An assignment is kept if it has a target or a value, so one with a target and a null value
      // stays.
      if (assignment.getLeft() != null || assignment.getRight() != null) {
        this.assignments.add(assignment);
      }
    }
  }

  public List<Assignment> getAssignments() {
    // Read-only view over the action's own list.
    return Collections.unmodifiableList(assignments);
  }

  public Set<NodeVariable> getUses() {
    // Follows assignment order. A variable read by several assignments appears once.
    final Set<NodeVariable> uses = new LinkedHashSet<>();
    for (final Assignment assignment : assignments) {
      uses.addAll(assignment.getUses());
    }
    return uses;
  }

  public Set<NodeVariable> getDefines() {
    final Set<NodeVariable> defines = new LinkedHashSet<>();
    for (final Assignment assignment : assignments) {
      defines.addAll(assignment.getDefines());
    }
    return defines;
  }

  /**
   * Maps the name of each assigned variable to its final value in terms of the values at the
   * action's start (see {@link EfsmUtils#getResultingSubstitutions(Action)}).
   */
  public Map<String, Node> getResultingSubstitutions() {
    final Map<String, Node> result = new LinkedHashMap<>();
    for (final Map.Entry<NodeVariable, Node> entry
        : EfsmUtils.getResultingSubstitutions(this).entrySet()) {
      result.put(entry.getKey().getName(), entry.getValue());
    }
    return result;
  }

  /**
   * A blocking basic block with the same assignments, for pre- and post-condition computations.
   */
  public CfgBlockStatement toBlock() {
    if (assignments.isEmpty()) {
      // With no assignments the block is built on an empty Assignment, so an empty action still
      // gives a block.
      return new CfgBlockStatement(new Assignment(), true);
    }
    // The first assignment goes to the constructor and the rest are appended in their order.
    final CfgBlockStatement block = new CfgBlockStatement(assignments.get(0), true);
    block.addAssignments(assignments.subList(1, assignments.size()));
    return block;
  }

  @Override
  public int hashCode() {
    return assignments.hashCode();
  }

  @Override
  public boolean equals(final Object object) {
    // Only the kept assignments count, so actions that differ only in dropped empty assignments
    // are equal.
    return this == object
        || object instanceof Action && assignments.equals(((Action) object).assignments);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    for (final Assignment assignment : assignments) {
      if (builder.length() > 0) {
        builder.append("; ");
      }
      builder.append(assignment);
    }
    return builder.toString();
  }
}
