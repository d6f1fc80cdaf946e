package ru.galrivex.retrascope.engine.gadd.transformer.hldd.formula;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.galrivex.castle.ast.UseDef;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.hldd.HlddProcess;

/**
 * Records, per process, which variables each guarded block defines and uses. A block is named by
 * its guard variable; the uses of a case condition go to the blocks that follow it.
 */
class UseDefCollector {
    private final Map<String, Map<NodeVariable, UseDef>> useDefMap = new LinkedHashMap<>();
    private Map<NodeVariable, UseDef> container = new LinkedHashMap<>();
    private final Set<NodeVariable> guardUses = new LinkedHashSet<>();

    /**
     * The variables of the case condition and of the previous guards wait in guardUses until the
     * next collectUseDefs call takes them; process is not read.
     */
    void collectUsesGuard(final HlddProcess process, final Node caseCondition, final Node prevGuardsDisj) {
        guardUses.addAll(ExprUtils.getVariables(caseCondition));
        guardUses.addAll(ExprUtils.getVariables(prevGuardsDisj));
    }

    void collectUseDefs(final HlddProcess process, final Map<Node, Node> defs, final NodeVariable guard) {
        // A guard seen again adds to its existing block. The cast holds because only this class
        // puts values into container.
        final BlockUseDef block = (BlockUseDef) container.computeIfAbsent(guard, key -> new BlockUseDef());
        block.uses.addAll(guardUses);
        // Cleared at once, so pending guard uses go to the next collected block only, not to every
        // later one.
        guardUses.clear();
        for (final Map.Entry<Node, Node> def : defs.entrySet()) {
            // An element of an array (a select) defines the array.
            block.defines.addAll(ExprUtils.getVariables(def.getKey()));
            block.uses.addAll(ExprUtils.getVariables(def.getValue()));
        }
    }

    /**
     * Closes the container of the process.
     */
    void updateContainer(final ModuleProcess process) {
        // The map itself is stored, not copied, so a fresh one must follow. A second call with the
        // same process name replaces the earlier entry. Clearing guardUses keeps pending uses out
        // of the next process.
        useDefMap.put(process.getName(), container);
        container = new LinkedHashMap<>();
        guardUses.clear();
    }

    /**
     * @return process name -> guard variable of a block -> what the block uses and defines.
     */
    Map<String, Map<NodeVariable, UseDef>> getUseDefMap() {
        return useDefMap;
    }

    private static final class BlockUseDef implements UseDef {
        private final Set<NodeVariable> uses = new LinkedHashSet<>();
        private final Set<NodeVariable> defines = new LinkedHashSet<>();

        @Override
        public Set<NodeVariable> getUses() {
            return Collections.unmodifiableSet(uses);
        }

        @Override
        public Set<NodeVariable> getDefines() {
            return Collections.unmodifiableSet(defines);
        }

        @Override
        public String toString() {
            return String.format("uses %s, defines %s", uses, defines);
        }
    }
}
