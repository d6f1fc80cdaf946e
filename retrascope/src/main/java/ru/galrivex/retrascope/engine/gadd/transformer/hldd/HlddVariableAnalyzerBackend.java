/*
 * Collects, per HLDD module, every variable that its HLDDs assign or read. The walk calls
 * onModuleBegin first, which remembers the module, and then onHlddBegin for each HLDD. onHlddBegin
 * adds the HLDD's own variable and everything getReadVariables finds under its root to the
 * module's used-variable set. getReadVariables walks the node tree depth-first. addVariables also
 * follows variables whose user data is an expression, so the variables inside that expression are
 * counted too.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.hldd;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.hldd.Hldd;
import ru.galrivex.retrascope.model.hldd.HlddConditionNode;
import ru.galrivex.retrascope.model.hldd.HlddEdge;
import ru.galrivex.retrascope.model.hldd.HlddModule;
import ru.galrivex.retrascope.model.hldd.HlddNode;
import ru.galrivex.retrascope.model.hldd.HlddTerminalNode;
import ru.galrivex.retrascope.model.hldd.HlddVisitor;

/**
 * Records in each HLDD module the variables its HLDDs read or assign.
 */
final class HlddVariableAnalyzerBackend implements HlddVisitor {
    /**
     * Set by onModuleBegin and used by onHlddBegin, so a module must begin before any of its HLDDs
     * is visited; the cast there means only HLDD modules can be walked.
     */
    private HlddModule module;

    HlddVariableAnalyzerBackend() {
    }

    @Override
    public Status getStatus() {
        return Status.OK;
    }

    @Override
    public void onModelBegin(final Model model) {
    }

    @Override
    public void onModelEnd(final Model model) {
    }

    @Override
    public void onModuleBegin(final Module module) {
        this.module = (HlddModule) module;
    }

    @Override
    public void onModuleEnd(final Module module) {
    }

    @Override
    public void onProcessBegin(final ModuleProcess process) {
    }

    @Override
    public void onProcessEnd(final ModuleProcess process) {
    }

    @Override
    public void onHlddBegin(final Hldd hldd) {
        // The assigned variable is added even when no node reads it, so a variable that is only
        // written still counts as used.
        module.getUsedVariables().add(hldd.getVariable());
        module.getUsedVariables().addAll(getReadVariables(hldd.getRootNode()));
    }

    @Override
    public void onHlddEnd(final Hldd hldd) {
    }

    /**
     * @return the variables read under a node: edge values and guards, conditions and terminal
     * values. An array element read also reads its array.
     */
    static Set<NodeVariable> getReadVariables(final HlddNode node) {
        // A LinkedHashSet drops variables met more than once and keeps the order in which they
        // were first found.
        final Set<NodeVariable> result = new LinkedHashSet<>();
        // A condition node without a condition adds nothing itself, but its children are still
        // walked below.
        if (node instanceof HlddConditionNode && ((HlddConditionNode) node).hasCondition()) {
            addVariables(result, ((HlddConditionNode) node).getCondition());
        } else if (node instanceof HlddEdge) {
            for (final Node expression : ((HlddEdge) node).getExpressions()) {
                addVariables(result, expression);
            }
        } else if (node instanceof HlddTerminalNode) {
            addVariables(result, ((HlddTerminalNode) node).getValue());
        }
        // Each node's children are searched whatever the node's kind, so edges, nested conditions
        // and terminals all add to the same result.
        for (final HlddNode child : node.getChildren()) {
            result.addAll(getReadVariables(child));
        }
        return result;
    }

    static void addVariables(final Set<NodeVariable> variables, final Node node) {
        if (node == null) {
            return;
        }
        for (final NodeVariable variable : ExprUtils.getVariables(node)) {
            variables.add(variable);
            // An array element variable carries its select operation as user data; walking that
            // select adds the array and the index variables, so reading a[i] counts a and i.
            if (variable.getUserData() instanceof Node) {
                addVariables(variables, (Node) variable.getUserData());
            }
        }
    }
}
