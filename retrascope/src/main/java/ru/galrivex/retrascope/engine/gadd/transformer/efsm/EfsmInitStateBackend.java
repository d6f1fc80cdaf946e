/*
 * start casts the entity to an EfsmModel and walks its modules, nested modules before the module's
 * own processes, treating each process as an Efsm. For each EFSM, the CFG process found under its
 * name supplies the declarations of its state variables. Equalities with the declared initial
 * values are conjoined, and the first phase-0 state the solver finds compatible with them becomes
 * the initial state. setEfsmCfgProcessMap must be called before start.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.engine.basis.Backend;
import ru.galrivex.retrascope.model.basis.DecStatement;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.SolverUtils;

/**
 * Completes the skeleton of each built EFSM with its initial state: the first state of phase 0
 * that agrees with the declared initial values of the state variables. The reset guarded action
 * is the EFSM's default one (it gives the declared initial values).
 */
final class EfsmInitStateBackend implements Backend {
  /**
   * EFSM name to the CFG process it was built from.
   */
  private Map<String, ModuleProcess> efsmCfgProcessMap;

  /**
   * Must be called before start, since setInitialState reads this map for every EFSM.
   */
  void setEfsmCfgProcessMap(final Map<String, ModuleProcess> efsmCfgProcessMap) {
    this.efsmCfgProcessMap = efsmCfgProcessMap;
  }

  @Override
  public void start(final Entity entity) {
    for (final Module module : ((EfsmModel) entity).getModules()) {
      processModule(module);
    }
  }

  private void processModule(final Module module) {
    for (final Module subModule : module.getModules()) {
      processModule(subModule);
    }
    for (final ModuleProcess process : module.getProcesses()) {
      setInitialState((Efsm) process);
    }
  }

  private void setInitialState(final Efsm efsm) {
    final ModuleProcess process = efsmCfgProcessMap.get(efsm.getName());
    final List<Node> initialValues = new ArrayList<>();

    for (final NodeVariable variable : efsm.getStateVariables()) {
      final DecStatement container = StatementUtils.getVariableContainer(process, variable);
      // A variable with no enclosing declaration, or no initial value, adds no constraint.
      final Declaration declaration = container == null ? null : container.getDeclaration(variable);

      if (declaration != null && declaration.containsInitialValue()) {
        initialValues.add(Nodes.eq(variable, declaration.getInitialValue()));
      }
    }

    // For example, with state variables a and b where only a is declared with initial 0, initial
    // is the conjunction of a == 0. With no initial values at all, it is TRUE.
    final Node initial = initialValues.isEmpty() ? Nodes.TRUE : Nodes.and(initialValues);

    for (final EfsmState state : efsm.getStates()) {
      // States are tried in getStates order and the first match wins. Comparing through
      // Integer.valueOf(0) also handles a null phase without a NullPointerException.
      if (Integer.valueOf(0).equals(state.getPhase())
          && SolverUtils.areCompatible(state.getNode(), initial)) {
        efsm.setInitial(state);
        return;
      }
    }
    // This only warns; the EFSM is left without an initial state set here.
    Log.warn("No state of EFSM '%s' agrees with the initial values %s", efsm.getName(), initial);
  }
}
