/*
 * Gathers, per process, path statistics for each state variable of a module while a CFG is walked
 * depth-first. Case and basic-block callbacks keep the current control path (each open case mapped
 * to its guard expression) and data path (open blocks), adding on begin and removing on end. At
 * each sink, the variables read by those expressions and blocks, and those the blocks define, are
 * tallied into the current process's counters. Per-process maps are copied into a model-wide map
 * at process end and logged when the model ends, so model, module and process begin callbacks must
 * come before the sinks they cover.
 */
package ru.galrivex.retrascope.engine.cgaa.transformer.efsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.cfg.BasicBlock;
import ru.galrivex.retrascope.model.cfg.Case;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.cfg.Process;
import ru.galrivex.retrascope.model.cfg.Sink;
import ru.galrivex.retrascope.model.cfg.Switch;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

final class CgaaStateVarStatVisitor extends MapCfgVisitor {
    
    /**
     * Counters for one state variable within one process; each onSink call adds at most one to
     * each, so every value is a number of sink-terminated paths.
     */
    class VarStatInfo {
        int allPathNum = 0;
        int usePathNum = 0;
        int controlUsePathNum = 0;
        int dataUsePathNum = 0;
        int defPathNum = 0;
        /**
         * Paths where the variable is both defined by a block and read in a guard or block;
         * toString prints it as def-use.
         */
        int useDefPathNum = 0;

        int getAllPathNum() { return allPathNum; }
        int getUsePathNum() { return usePathNum; }
        int getControlUsePathNum() { return controlUsePathNum; }
        int getDataUsePathNum() { return dataUsePathNum; }
        int getDefPathNum() { return defPathNum; }
        int getUseDefPathNum() { return useDefPathNum; }

        void incTotalPathNum() { allPathNum++; }
        void incUsePathNum() { usePathNum++; }
        void incControlUsePathNum() { controlUsePathNum++; }
        void incDataUsePathNum() { dataUsePathNum++; }
        void incDefPathNum() { defPathNum++; }
        void incUseDefPathNum() { useDefPathNum++; }

        @Override
        public String toString() {
            return "{all-path-num=" + getAllPathNum() +
                   ", use-path-num=" + getUsePathNum() +
                   ", control-use-path-num=" + getControlUsePathNum() +
                   ", data-use-path-num=" + getDataUsePathNum() +
                   ", def-path-num=" + getDefPathNum() +
                   ", def-use-path-num=" + getUseDefPathNum() +
                   "}";
        }
    }

    private Module currentModule;
    /**
     * Cases open on the walk, mapped to the expression that selects them; entries are removed on
     * case end, so only cases enclosing the current node remain.
     */
    private Map<Case, Node> controlPath;
    /**
     * Blocks entered but not yet left, i.e. the data side of the current path.
     */
    private List<BasicBlock> dataPath;

    /**
     * Counters of the process being walked; non-null only between onProcessBegin and onProcessEnd.
     */
    private Map<NodeVariable, VarStatInfo> varStatInfoMap;
    private Map<Process, Map<NodeVariable, VarStatInfo>> infoMap;

    @Override
    public void onRootBegin() {
        controlPath = new LinkedHashMap<>();
        dataPath = new ArrayList<>();
    }

    @Override
    public void onCfgModelBegin() {
        infoMap = new LinkedHashMap<>();
    }

    @Override
    public void onCfgModelEnd() {
        Log.getLogger().log(LogLevel.INFO, infoMap.toString());
        infoMap = null;
    }

    @Override
    public void onModuleBegin(Module module) {
        currentModule = module;
    }

    @Override
    public void onModuleEnd(Module module) {
        currentModule = null;
    }

    @Override
    public void onProcessBegin(Process process) {
        varStatInfoMap = new LinkedHashMap<>();
    }

    @Override
    public void onProcessEnd(Process process) {
        // Entries are copied because the field is nulled here and replaced by a fresh map for the
        // next process.
        Map<NodeVariable, VarStatInfo> infoMapCopy = new LinkedHashMap<>();
        infoMapCopy.putAll(varStatInfoMap);
        infoMap.put(process, infoMapCopy);

        varStatInfoMap = null;
    }

    @Override
    public void onBasicBlockBegin(BasicBlock basicBlock) {
        dataPath.add(basicBlock);
    }

    @Override
    public void onBasicBlockEnd(BasicBlock basicBlock) {
        // Drops the block once its subtree is done, so later sinks see only blocks on their own
        // path.
        dataPath.remove(basicBlock);
    }

    @Override
    public void onCaseBegin(Case aCase) {
        // The case's single parent is cast to Switch, and the guard expression is computed from
        // the case and that switch.
        Switch parent = (Switch) aCase.getOnlyParent();
        Node expr = CgaaEfsmTransformerUtils.getExpression(aCase, parent);

        controlPath.put(aCase, expr);
    }

    @Override
    public void onCaseEnd(Case aCase) {
        controlPath.remove(aCase);
    }

    @Override
    public void onSink(Sink sink) {
        // State variables of the module being walked, taken from the map inherited from
        // MapCfgVisitor.
        Set<NodeVariable> stateVariables = getStateMap().get(currentModule);

        Set<NodeVariable> controlUsed = new LinkedHashSet<>();
        Collection<Node> controlNodes = controlPath.values();
        for (Node expr : controlNodes) {
            controlUsed.addAll(ExprUtils.getVariables(expr));
        }

        Set<NodeVariable> dataUsed = new LinkedHashSet<>();
        Set<NodeVariable> dataDefined = new LinkedHashSet<>();
        for (BasicBlock block : dataPath) {
            dataUsed.addAll(block.getUses());
            dataDefined.addAll(block.getDefines());
        }

        // Example: if a guard on the path reads s and one block writes s without reading it, s
        // gets control-use, use, def and use-def increments plus the total; a path that never
        // touches s raises only all-path-num.
        for (NodeVariable state : stateVariables) {
            // Counters are created lazily, so a variable appears in the process map only once a
            // sink has been reached in that process.
            if (!varStatInfoMap.containsKey(state)) {
                varStatInfoMap.put(state, new VarStatInfo());
            }

            VarStatInfo statInfo = varStatInfoMap.get(state);

            boolean usedInControl = controlUsed.contains(state);
            boolean usedInData = dataUsed.contains(state);

            if (usedInControl || usedInData) {
                if (usedInControl) { statInfo.incControlUsePathNum(); }
                if (dataUsed.contains(state)) { statInfo.incDataUsePathNum(); }
                statInfo.incUsePathNum();
            }

            if (dataDefined.contains(state)) {
                statInfo.incDefPathNum();
                if (usedInControl || usedInData) {
                    statInfo.incUseDefPathNum();
                }
            }

            // Every state variable is counted at every sink, so all-path-num equals the number of
            // sinks seen in the process.
            statInfo.incTotalPathNum();
        }
    }
}
