/*
 * For each state-like variable of a process, counts how many complete paths use it, define it, or
 * do both, and logs the table at debug level at process end. Open cases are kept with their guard
 * expressions, and open blocks in a list, so the sets used and defined on a path can be rebuilt at
 * each path end. The state-like sets come from the shared state map, which needs an entry for
 * every visited process before this walk.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.efsm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.util.Log;

/**
 * Gadd statistics keeper to gather statistics on variables usage.
 */
final class GaddStatisticsKeeper extends MapCfgVisitor {

  private CfgProcess currentProcess;
  /**
   * Each open case mapped to its guard expression, built from the case and its parent switch;
   * removed when the case ends.
   */
  private Map<CfgCaseStatement, Node> controlPath;
  private List<CfgBlockStatement> dataPath;
  private Map<NodeVariable, VarStatInfo> varStatInfoMap;

  // Visit methods
  @Override
  public void onRootBegin() {
    controlPath = new LinkedHashMap<>();
    dataPath = new LinkedList<>();
  }

  @Override
  public void onProcessBegin(final ModuleProcess process) {
    currentProcess = (CfgProcess)process;
    varStatInfoMap = new LinkedHashMap<>();
  }

  @Override
  public void onProcessEnd(final ModuleProcess process) {
    if (!varStatInfoMap.isEmpty()) {
      Log.debug(varStatInfoMap.toString());
    }
  }

  @Override
  public void onBlockBegin(final CfgBlockStatement block) {
    dataPath.add(block);
  }

  @Override
  public void onBlockEnd(final CfgBlockStatement block) {
    dataPath.remove(block);
  }

  @Override
  public void onCaseBegin(final CfgCaseStatement caseNode) {
    final CfgSwitchStatement parent = (CfgSwitchStatement)caseNode.getParent();
    // The parent of a case is cast to a switch, so a case must sit directly under a switch.
    controlPath.put(caseNode, CfgUtils.getExpression(caseNode, parent));
  }

  @Override
  public void onCaseEnd(final CfgCaseStatement caseNode) {
    controlPath.remove(caseNode);
  }

  @Override
  public void onStatementEnd(final Statement statement) {
    // Only complete paths are counted; other statement ends change nothing.
    if (StatementUtils.isLast(statement)) {
      final Set<NodeVariable> stateVariables = getStateLikeVarMap().get(currentProcess);

      final Set<NodeVariable> controlUsed = new LinkedHashSet<>();

      for (final Node expr: controlPath.values()) {
        controlUsed.addAll(ExprUtils.getVariables(expr));
      }

      final Set<NodeVariable> dataUsed = new LinkedHashSet<>();
      final Set<NodeVariable> dataDefined = new LinkedHashSet<>();

      for (final CfgBlockStatement block: dataPath) {
        dataUsed.addAll(block.getUses());
        dataDefined.addAll(block.getDefines());
      }

      // For example, on a path where s is read only in a case guard and assigned in a block, the
      // control-use, use, def, use-def and all counts rise by one and data-use does not.
      for (final NodeVariable state: stateVariables) {
        if (!varStatInfoMap.containsKey(state)) {
          varStatInfoMap.put(state, new VarStatInfo());
        }

        final VarStatInfo statInfo = varStatInfoMap.get(state);

        final boolean usedInControl = controlUsed.contains(state);
        final boolean usedInData = dataUsed.contains(state);

        if (usedInControl || usedInData) {
          if (usedInControl) {
            statInfo.incControlUsePathNum();
          }

          if (dataUsed.contains(state)) {
            statInfo.incDataUsePathNum();
          }

          statInfo.incUsePathNum();
        }

        if (dataDefined.contains(state)) {
          statInfo.incDefPathNum();

          if (usedInControl || usedInData) {
            statInfo.incUseDefPathNum();
          }
        }

        // Counted on every path end, so all-path-num equals the number of complete paths in the
        // process, whether or not they touch the variable.
        statInfo.incTotalPathNum();
      }
    }
  }

  /**
   * Per-variable path counters; each rises at most once per path, so none exceeds all-path-num,
   * and use-def never exceeds def or use.
   */
  static class VarStatInfo {

    private int allPathNum = 0;
    private int usePathNum = 0;
    private int controlUsePathNum = 0;
    private int dataUsePathNum = 0;
    private int defPathNum = 0;
    private int useDefPathNum = 0;

    int getAllPathNum() {
      return allPathNum;
    }

    int getUsePathNum() {
      return usePathNum;
    }

    int getControlUsePathNum() {
      return controlUsePathNum;
    }

    int getDataUsePathNum() {
      return dataUsePathNum;
    }

    int getDefPathNum() {
      return defPathNum;
    }

    int getUseDefPathNum() {
      return useDefPathNum;
    }

    void incTotalPathNum() {
      allPathNum++;
    }

    void incUsePathNum() {
      usePathNum++;
    }

    void incControlUsePathNum() {
      controlUsePathNum++;
    }

    void incDataUsePathNum() {
      dataUsePathNum++;
    }

    void incDefPathNum() {
      defPathNum++;
    }

    void incUseDefPathNum() {
      useDefPathNum++;
    }

    @Override
    public String toString() {
      // The use-def counter is printed under the key def-use-path-num.
      return "{all-path-num=" + getAllPathNum()
          + ", use-path-num=" + getUsePathNum()
          + ", control-use-path-num=" + getControlUsePathNum()
          + ", data-use-path-num=" + getDataUsePathNum()
          + ", def-path-num=" + getDefPathNum()
          + ", def-use-path-num=" + getUseDefPathNum()
          + "}";
    }
  }
}
