/*
 * A guard is a set of boolean predicates, read as their conjunction by toNode. Both constructors
 * reject any node that is not boolean by throwing RetrascopeException. Predicates are kept in a
 * LinkedHashSet, so duplicates collapse and the first insertion order is kept for printing and
 * iteration. The variables read by the predicates are its uses, and it defines none.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.castle.ast.UseDef;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.util.CollectionUtils;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.MetaInfo;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.util.LogMessage;

public final class Guard extends MetaInfo implements UseDef {

  /**
   * getPredicates returns this set itself, so nodes added through it are not type-checked.
   */
  private final Collection<Node> predicates;

  public Guard(final Node node) {
    InvariantChecks.checkNotNull(node);
    checkNode(node);
    this.predicates = new LinkedHashSet<>();
    this.predicates.add(node);
  }

  public Guard(final Collection<Node> list) {
    InvariantChecks.checkNotNull(list);
    checkList(list);
    this.predicates = new LinkedHashSet<>();
    this.predicates.addAll(list);
  }

  private static void checkNode(final Node node) {
    // The message names the node's actual type id and LOGIC_BOOLEAN as the expected one.
    if (!node.isType(DataType.BOOLEAN)) {
      throw new RetrascopeException("%s%s; %s is correct.",
          LogMessage.WRONG_TYPE, node.getDataTypeId().name(), DataTypeId.LOGIC_BOOLEAN.name());
    }
  }

  private static void checkList(final Collection<Node> list) {
    for (final Node node : list) {
      checkNode(node);
    }
  }

  /**
   * Each predicate is copied, and the copies go through the list constructor, so they are
   * type-checked again.
   */
  public Guard deepCopy() {
    final Collection<Node> nodes = new LinkedHashSet<>();
    for (final Node node : getPredicates()) {
      nodes.add(node.deepCopy());
    }
    return new Guard(nodes);
  }

  public Collection<Node> getPredicates() {
    return predicates;
  }

  public Node toNode() {
    return Nodes.and(predicates);
  }

  /**
   * Prints the predicates as "{p1; p2}", or "{}" when there are none; comparing against initLength
   * puts the separator only between entries.
   */
  private String getId() {
    final StringBuilder stringBuilder = new StringBuilder("{");

    final int initLength = stringBuilder.length();

    for (final Node predicate : this.predicates) {
      if (stringBuilder.length() > initLength) {
        stringBuilder.append("; ");
      }

      stringBuilder.append(predicate);
    }

    stringBuilder.append('}');

    return stringBuilder.toString();
  }

  @Override
  public Set<NodeVariable> getUses() {
    Set<NodeVariable> union = new LinkedHashSet<>();
    for (final Node predicate : getPredicates()) {
      final Set<NodeVariable> predicateUses = new LinkedHashSet<>(ExprUtils.getVariables(predicate));
      // The first non-empty variable set is copied in directly, and later sets are joined with
      // uniteSets.
      if (union.isEmpty()) {
        union.addAll(predicateUses);
      } else {
        union = CollectionUtils.uniteSets(union, predicateUses);
      }
    }
    return union;
  }

  @Override
  public Set<NodeVariable> getDefines() {
    // A new empty set is returned on each call, so callers may change it without affecting the
    // guard.
    return new LinkedHashSet<>();
  }

  @Override
  public String toString() {
    return getId();
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }

    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    if (!super.equals(object)) {
      return false;
    }

    final Guard guard = (Guard) object;

    // Set equality ignores predicate order, and so does the set's hashCode, which keeps equals and
    // hashCode consistent.
    return getPredicates().equals(guard.getPredicates());

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + getPredicates().hashCode();
    return result;
  }
}
