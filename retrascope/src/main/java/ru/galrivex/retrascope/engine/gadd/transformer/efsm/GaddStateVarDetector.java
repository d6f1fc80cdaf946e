/*
 * Works out, for each process, which variables act as control-state variables of its control-flow
 * graph. While the walk enters and leaves switches, cases and blocks, it keeps the open control
 * statements and data blocks as paths. At each path end it records the phases in which each
 * variable is defined on the data path and read in control conditions. It also collects
 * define-to-use links from assignments. At process end, a variable that is both defined and
 * control-used, and not forbidden, is kept if its use phase reaches its define phase, then pruned
 * by switch-condition and dependency checks. If state names are given, those names replace
 * detection and the process reports SKIP.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;
import edu.uci.ics.jung.graph.Graph;

import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.transformer.TypeConversion;
import ru.galrivex.fortress.util.CollectionUtils;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.PhaseSeqEdge;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.DecStatement;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.basis.walker.ModelVisitor;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgStatement;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.gadd.Phase;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogMessage;

/**
 * Gadd control state variables detector.
 */
final class GaddStateVarDetector extends MapCfgVisitor {

  /**
   * Current process; getPhaseVarName reads its meta info, so it must be set before any path end is
   * handled.
   */
  private ModuleProcess process;

  /**
   * Switch and case statements open at the current point of the walk, outermost first; tool-added
   * ones are never added.
   */
  private List<CfgStatement> controlPath;
  /**
   * Blocks open at the current point of the walk, outermost first; getPhase and
   * getDefinedVariables scan it in this order.
   */
  private List<CfgBlockStatement> dataPath;
  /**
   * Condition of each non-tool-added switch met in the process, used at process end to prune
   * candidates.
   */
  private Set<Node> switchNodes;
  // Defines->Uses relations
  private Map<NodeVariable, Collection<NodeVariable>> depVarMap;
  /**
   * Phase sequence graph for each process; must be set with setPhaseSeqMap before the walk reaches
   * onProcessBegin.
   */
  private Map<
      ModuleProcess,
      Graph<Phase, PhaseSeqEdge>> phaseSeqMap;

  private Graph<Phase, PhaseSeqEdge> phaseSeqGraph;
  /**
   * A key with an empty set means the variable was defined on some path, but no phase was known
   * for it.
   */
  private Map<NodeVariable, Set<Phase>> defPhaseMap;
  private Map<NodeVariable, Set<Phase>> ctrlUsePhaseMap;
  /**
   * Accepted candidates for the current process; copied into the shared map and cleared at each
   * process end.
   */
  private List<NodeVariable> stateLikeVars;
  /**
   * Variables that can never be state-like in this process: the phase variable, and any variable
   * assigned from an expression that reads an input signal.
   */
  private Set<NodeVariable> forbidden;
  /**
   * When non-empty, these names are taken as the state variables of every process, and detection
   * is bypassed.
   */
  private String[] userDefinedNames;
  private ModelVisitor.Status status;

  GaddStateVarDetector() {
    setStatus(ModelVisitor.Status.OK);
  }

  void setPhaseSeqMap(final Map<ModuleProcess, Graph<Phase, PhaseSeqEdge>> phaseSeqMap) {
    this.phaseSeqMap = phaseSeqMap;
  }

  void setStateNames(final String... names) {
    userDefinedNames = names;
  }

  private boolean inControlPath(final CfgStatement statement) {
    return controlPath.contains(statement);
  }

  private boolean inDataPath(final CfgBlockStatement blockStatement) {
    return dataPath.contains(blockStatement);
  }

  private void setStatus(final ModelVisitor.Status status) {
    this.status = status;
  }

  @Override
  public ModelVisitor.Status getStatus() {
    return status;
  }

  // Visit methods
  @Override
  public void onRootBegin() {
    controlPath = new LinkedList<>();
    dataPath = new LinkedList<>();
    stateLikeVars = new LinkedList<>();
  }

  @Override
  public void onRootEnd() {
    // Clears a SKIP left by the last process so it does not outlive the walk.
    setStatus(ModelVisitor.Status.OK);
  }

  @Override
  public void onProcessBegin(final ModuleProcess process) {
    this.process = process;
    phaseSeqGraph = phaseSeqMap.get(process);
    depVarMap = new LinkedHashMap<>();
    forbidden = new LinkedHashSet<>();
    defPhaseMap = new LinkedHashMap<>();
    ctrlUsePhaseMap = new LinkedHashMap<>();

    final String phaseVarName = getPhaseVarName();
    if (phaseVarName != null) {
      // The phase variable always changes between phases, so it is kept out of the candidates; it
      // is looked up in the declarations of the process's parent.
      forbidden.add(((DecStatement) process.getParent()).getVariable(phaseVarName));
    }

    if (ArrayUtils.isEmpty(userDefinedNames)) {
      switchNodes = new LinkedHashSet<>();
    } else {
      // Shadows the field; a name not declared for the process is silently dropped.
      final Set<NodeVariable> stateLikeVars = new LinkedHashSet<>();

      for (final String name : userDefinedNames) {
        final DecStatement variableContainer = StatementUtils.getVariableContainer(process, name);
        if (variableContainer != null) {
          stateLikeVars.add(variableContainer.getVariable(name));
        }
      }
      getStateLikeVarMap().put(process, stateLikeVars);
      setStatus(ModelVisitor.Status.SKIP);
    }
  }

  @Override
  public void onProcessEnd(final ModuleProcess process) {
    if (ArrayUtils.isEmpty(userDefinedNames)) {
      final Set<NodeVariable> defined = defPhaseMap.keySet();
      final Set<NodeVariable> controlUsed = ctrlUsePhaseMap.keySet();
      // Candidates are defined and control-used, minus forbidden: defined {s, x}, control-used {s,
      // en} and forbidden {} give {s}.
      final Set<NodeVariable> defCtrlUsed = CollectionUtils.intersectSets(defined, controlUsed);

      final Set<NodeVariable> candidates = CollectionUtils.complementSets(defCtrlUsed, forbidden);

      for (final NodeVariable variable : candidates) {
        checkStateLikeCandidate(variable);
      }

      for (final NodeVariable forbiddenVar : forbidden) {
        stateLikeVars.remove(forbiddenVar);
      }

      // Switch pruning runs first, so the dependency check sees only candidates that survived it.
      checkStateVarSwitches();
      checkStateVariableDependency();

      // Copied because the list is reused and cleared for the next process.
      getStateLikeVarMap().put(process, new LinkedHashSet<>(stateLikeVars));

      stateLikeVars.clear();
    }
  }

  /**
   * Accepts a variable when some phase where it is control-used reaches a phase where it is
   * defined in the phase graph. For example, if it is used in phase 0 and defined in phase 2 with
   * edges 0->1->2, it is accepted, and so is a variable used and defined in the same phase. The
   * search stops at the first such pair. getPath returns an empty list (never null) when there is
   * no path, and also from a phase to itself.
   */
  private void checkStateLikeCandidate(final NodeVariable variable) {
    final Set<Phase> defPhases = defPhaseMap.getOrDefault(variable, new LinkedHashSet<>());
    final Set<Phase> controlUsePhases = ctrlUsePhaseMap.getOrDefault(variable, new LinkedHashSet<>());
    if (defPhases.isEmpty() && controlUsePhases.isEmpty() && getPhaseVarName() == null) {
      stateLikeVars.add(variable);
    } else {
      // The graph has no weights, so only whether a use phase reaches a define phase matters, not
      // the path length.
      final DijkstraShortestPath<Phase, PhaseSeqEdge> shortestPath =
          new DijkstraShortestPath<>(phaseSeqGraph);
      for (final Phase defPhase: defPhases) {
        for (final Phase usePhase: controlUsePhases) {
          if (usePhase.equals(defPhase) || !shortestPath.getPath(usePhase, defPhase).isEmpty()) {
            stateLikeVars.add(variable);
            return;
          }
        }
      }
    }
  }

  /**
   * Drops every variable of any switch condition that mixes a candidate with at least one other
   * variable: for s == t with s a candidate, both s and t are removed; s == 3 has one variable, so
   * s stays.
   */
  private void checkStateVarSwitches() {
    for (final Node node : switchNodes) {
      final Set<NodeVariable> nodeVarSet = new LinkedHashSet<>(ExprUtils.getVariables(node));
      if (CollectionUtils.areIntersectedSets(new LinkedHashSet<>(stateLikeVars), nodeVarSet) &&
          nodeVarSet.size() > 1) {
        stateLikeVars.removeAll(nodeVarSet);
      }
    }
  }

  /**
   * Drops a candidate when any variable used in its assignments is not itself a candidate: s = s +
   * 1 keeps s, s = next with next rejected drops s. It makes one pass over a copy but checks the
   * live list, so a removal can still cause later candidates in the order to be dropped.
   */
  private void checkStateVariableDependency() {
    final Set<NodeVariable> stateVariableCopy = new LinkedHashSet<>(stateLikeVars);
    for (final NodeVariable stateCandidate: stateVariableCopy) {
      if (depVarMap.containsKey(stateCandidate)) {
        for (final NodeVariable dep: depVarMap.get(stateCandidate)) {
          if (!stateLikeVars.contains(dep)) {
            stateLikeVars.remove(stateCandidate);
          }
        }
      }
    }
  }

  @Override
  public void onBlockBegin(final CfgBlockStatement block) {
    dataPath.add(block);

    for (final Assignment assignment: block.getAssignments()) {
      final Set<NodeVariable> uses = assignment.getUses();
      final Set<NodeVariable> defines = assignment.getDefines();

      // Accumulates, over the whole process, every variable read by assignments that define this
      // variable.
      for (final NodeVariable define: defines) {
        if (depVarMap.containsKey(define)) {
          depVarMap.get(define).addAll(uses);
        } else {
          depVarMap.put(define, uses);
        }
      }
    }
    // Runs after the block is pushed so that a block ending a path is included in that path's data
    // path.
    processTerminalStatement(block);
  }

  @Override
  public void onBlockEnd(final CfgBlockStatement block) {
    removeFromDataPath(block);
  }

  @Override
  public void onSwitchBegin(final CfgSwitchStatement switchNode) {
    // Tool-added switches take no part: they neither extend the control path nor give conditions
    // for pruning.
    if (!switchNode.hasMetaInfo(MetaInfoType.TOOL_ADDED)) {
      controlPath.add(switchNode);
      switchNodes.add(switchNode.getCondition());
    }
  }

  @Override
  public void onSwitchEnd(final CfgSwitchStatement switchNode) {
    // Mirrors onSwitchBegin's test so that only statements that were pushed get popped.
    if (!switchNode.hasMetaInfo(MetaInfoType.TOOL_ADDED)) {
      removeFromControlPath(switchNode);
    }
  }

  @Override
  public void onCaseBegin(final CfgCaseStatement caseStatement) {
    if (!caseStatement.hasMetaInfo(MetaInfoType.TOOL_ADDED)) {
      controlPath.add(caseStatement);
      // A case can itself end a path, so its own guard must already be on the control path.
      processTerminalStatement(caseStatement);
    }
  }

  @Override
  public void onCaseEnd(final CfgCaseStatement caseStatement) {
    if (!caseStatement.hasMetaInfo(MetaInfoType.TOOL_ADDED)) {
      removeFromControlPath(caseStatement);
    }
  }

  /**
   * A missing statement means begin and end calls were unbalanced, and this throws
   * RetrascopeException; removal drops the first equal element.
   */
  private void removeFromControlPath(final CfgStatement statement) {
    if (inControlPath(statement)) {
      controlPath.remove(statement);
    } else {
      throw new RetrascopeException(LogMessage.CANT_FIND, statement.getDescription());
    }
  }

  private void removeFromDataPath(final CfgBlockStatement statement) {
    if (inDataPath(statement)) {
      dataPath.remove(statement);
    } else {
      throw new RetrascopeException(LogMessage.CANT_FIND, statement.getDescription());
    }
  }

  /**
   * At a path end, tags each variable with this path's phase: variables defined on the data path,
   * and variables read in its control conditions. Variables without a VariableDescriptor are
   * ignored. Without a phase variable they are recorded with no phase, which
   * checkStateLikeCandidate accepts without a graph check.
   */
  private void processTerminalStatement(final Statement statement) {
    if (StatementUtils.isLast(statement)) {

      // Also adds to the forbidden field, as a side effect, variables assigned from
      // input-signal-dependent expressions on this path.
      final Set<NodeVariable> defDataVariables = getDefinedVariables(dataPath);
      final List<NodeVariable> usedControlVars = getUsedVariables(controlPath);

      final Phase pathPhase = getPhase();

      for (final NodeVariable var: defDataVariables) {
        if (noVarDescriptor(var)) {
          continue;
        }

        final VariableType type = ((VariableDescriptor)var.getUserData()).getVariableType();

        // Signals are never recorded as defined, so they cannot become candidates.
        if (VariableType.isSignal(type)) {
          continue;
        }

        // The key is created even when the phase is null, so being a key alone marks the variable
        // as defined somewhere.
        if (!defPhaseMap.containsKey(var)) {
          defPhaseMap.put(var, new LinkedHashSet<>());
        }

        if (pathPhase != null) {
          defPhaseMap.get(var).add(pathPhase);
        }
      }

      for (final NodeVariable var: usedControlVars) {
        if (noVarDescriptor(var)) {
          continue;
        }

        final VariableType type = ((VariableDescriptor)var.getUserData()).getVariableType();

        if (!VariableType.isSignal(type)) {

          if (!ctrlUsePhaseMap.containsKey(var)) {
            ctrlUsePhaseMap.put(var, new LinkedHashSet<>());
          }

          if (pathPhase != null) {
            ctrlUsePhaseMap.get(var).add(pathPhase);
          }
        }
      }
    }
  }

  /**
   * Returns the constant last assigned to the phase variable along the data path; later blocks
   * override earlier ones and non-constant right sides are skipped. A constant whose value is 2 is
   * coerced to the integer 2, which gives Phase(2). With a phase variable but no constant
   * assignment to it on the path, the invariant check fails.
   */
  private Phase getPhase() {
    Phase dataPathPhase = null;

    final String phaseVarName = getPhaseVarName();

    if (phaseVarName == null) {
      return null;
    }

    for (final CfgBlockStatement block: dataPath) {
      for (final Assignment assignment: block.getAssignments()) {

        final String targetName = assignment.getLeft().getVariable().getName();

        if (!targetName.equals(phaseVarName)) {
          continue;
        }

        final Node value = assignment.getRight();

        if (!(value instanceof NodeValue)) {
          continue;
        }

        final NodeValue bvToInt = (NodeValue)TypeConversion.coerce(value, DataType.INTEGER);
        final BigInteger integerValue = bvToInt.getInteger();
        dataPathPhase = new Phase(integerValue.intValue());
      }
    }

    InvariantChecks.checkFalse(dataPathPhase == null);

    return dataPathPhase;
  }

  /**
   * Returns null when the process carries no phase variable name in its meta info.
   */
  private String getPhaseVarName() {
    String name = null;
    final Enum<?> phaseMetaInfoKey = MetaInfoType.PHASE_VAR_NAME;

    if (process.hasMetaInfo(phaseMetaInfoKey)) {
      name = process.getStringMetaInfo(phaseMetaInfoKey);
    }

    return name;
  }

  private static boolean noVarDescriptor(final NodeVariable var) {
    return !(var.getUserData() instanceof VariableDescriptor);
  }

  /**
   * Once an assignment on the path reads an input signal, its defines are forbidden for the rest
   * of the path and later plain assignments no longer add them. With x = 0 and then x = in, x is
   * added to both sets, but the forbidden field later removes it from the candidates. The local
   * set shadows the field and is merged into it at the end.
   */
  private Set<NodeVariable> getDefinedVariables(final List<CfgBlockStatement> dataPath) {
    final Set<NodeVariable> defined = new LinkedHashSet<>();
    final Set<NodeVariable> forbidden = new LinkedHashSet<>();

    for (final CfgBlockStatement block: dataPath) {

      for (final Assignment assignment: block.getAssignments()) {

        final Collection<NodeVariable> stmtUses = assignment.getUses();
        final Set<NodeVariable> defines = assignment.getDefines();

        if (areSignalDependent(stmtUses)) {
          forbidden.addAll(defines);
        } else {
          defined.addAll(CollectionUtils.complementSets(defines, forbidden));
        }
      }

      for (final NodeVariable blockDefined: block.getDefines()) {
        if (!forbidden.contains(blockDefined)) {
          defined.add(blockDefined);
        }
      }
    }

    this.forbidden.addAll(forbidden);

    return defined;
  }

  /**
   * Returns true at the first use typed as an input signal; a use with no user data is logged and
   * skipped.
   */
  private boolean areSignalDependent(final Collection<NodeVariable> stmtUses) {
    boolean dependOnSignal = false;

    for (final NodeVariable use: stmtUses) {
      final Object data = use.getUserData();

      if (data == null) {
        Log.warn("No data for '%s' variable", use.getName());
        continue;
      }

      if (VariableType.isInputSignal(((VariableDescriptor)use.getUserData())
          .getVariableType())) {
        dependOnSignal = true;
        break;
      }
    }

    return dependOnSignal;
  }

  /**
   * Collects variables read by switch conditions and by the ranged variables of case events, in
   * path order and without duplicates.
   */
  private List<NodeVariable> getUsedVariables(final List<CfgStatement> controlPath) {
    final List<NodeVariable> used = new LinkedList<>();

    for (final CfgStatement node: controlPath) {
      if (node.isType(CfgStatementType.SWITCH)) {
        for (final NodeVariable nodeUse: ExprUtils.getVariables(((CfgSwitchStatement)node).getCondition())) {
          if (!used.contains(nodeUse)) {
            used.add(nodeUse);
          }
        }
      } else if (node.isType(CfgStatementType.CASE)) {
        for (final Event event: ((CfgCaseStatement)node).getEventList()) {
          for (final NodeVariable eventUsed: event.getRangedVariable().getUses()) {
            if (!used.contains(eventUsed)) {
              used.add(eventUsed);
            }
          }
        }
      }
    }

    return used;
  }
}
