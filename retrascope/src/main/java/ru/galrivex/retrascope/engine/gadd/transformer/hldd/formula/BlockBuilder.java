/*
 * Records, for one block tagged with a phase number and the list of phases before it, which
 * variables the block defines and which it uses. Both are kept as sets, so adding a variable twice
 * has no effect.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.hldd.formula;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.galrivex.fortress.expression.NodeVariable;

final class BlockBuilder {

  private int phase;
  private List<Integer> prevPhases;
  private Set<NodeVariable> defines;
  private Set<NodeVariable> uses;

  BlockBuilder(int phase, List<Integer> prevPhases) {
    this.phase = phase;
    // Copies the caller's list, so later changes to that list do not alter this block's previous
    // phases.
    this.prevPhases = new LinkedList<>(prevPhases);
    this.defines = new HashSet<>();
    this.uses = new HashSet<>();
  }

  int getPhase() {
    return phase;
  }

  List<Integer> getPrevPhases() {
    return prevPhases;
  }

  boolean defines(NodeVariable variable) {
    return defines.contains(variable);
  }

  boolean uses(NodeVariable variable) {
    return uses.contains(variable);
  }

  void addDefine(NodeVariable variable) {
    defines.add(variable);
  }

  void addUse(NodeVariable variable) {
    uses.add(variable);
  }

  /*
  * Puts in 'uses' the variables that are not ignored. Guards
  * are ignored.
  * */
  void addUses(Collection<NodeVariable> variables) {
    for (NodeVariable variable : variables) {
      // Variables whose user data is not a PhasedDescriptor, including null user data, always
      // count as uses.
      if (variable.getUserData() instanceof PhasedDescriptor) {
        PhasedDescriptor descriptor = (PhasedDescriptor) variable.getUserData();
        if (!descriptor.isGuard()) {
          uses.add(variable);
        }
      } else {
        uses.add(variable);
      }
    }
  }

  /**
   * Returns the live set rather than a copy, so changes a caller makes to it change this builder;
   * the same holds for getAllDefines.
   */
  Collection<NodeVariable> getAllUses() {
    return uses;
  }

  Collection<NodeVariable> getAllDefines() {
    return defines;
  }
}
