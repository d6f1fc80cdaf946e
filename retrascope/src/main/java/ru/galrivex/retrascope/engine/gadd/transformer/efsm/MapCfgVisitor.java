/*
 * Base visitor holding two maps from process to variable set, handed in from outside so that
 * several visitors can share them; one visitor can store a process's state-like variables and
 * another can read them back. Both setters reject null.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;

/**
 * Map based cfg visitor implementation.
 */
class MapCfgVisitor extends CfgEmptyVisitor {
  private Map<ModuleProcess, Set<NodeVariable>> clockMap;
  /**
   * Exposed through getStateLikeVarMap; stays null until setStateMap is called.
   */
  private Map<ModuleProcess, Set<NodeVariable>> stateMap;

  void setClockMap(final Map<ModuleProcess, Set<NodeVariable>> map) {
    InvariantChecks.checkNotNull(map);
    clockMap = map;
  }

  Map<ModuleProcess, Set<NodeVariable>> getClockMap() {
    return clockMap;
  }

  void setStateMap(final Map<ModuleProcess, Set<NodeVariable>> map) {
    InvariantChecks.checkNotNull(map);
    stateMap = map;
  }

  Map<ModuleProcess, Set<NodeVariable>> getStateLikeVarMap() {
    return stateMap;
  }
}
