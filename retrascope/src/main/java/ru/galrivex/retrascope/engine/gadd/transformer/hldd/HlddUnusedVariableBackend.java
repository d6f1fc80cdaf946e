/*
 * All the work is done in onModuleEnd; the other callbacks are empty. When deletion is enabled,
 * each pass collects the variables read by the module's process invariants and HLDD roots. It then
 * drops every HLDD whose assigned variable is unused, and every unused variable declaration.
 * Passes repeat until one removes nothing. A variable counts as used if it is read, is an input or
 * output, or some variable named in its user data node is used.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.hldd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.hldd.Hldd;
import ru.galrivex.retrascope.model.hldd.HlddProcess;
import ru.galrivex.retrascope.model.hldd.HlddVisitor;

/**
 * When asked to, removes from each module the variables that are never read (by an HLDD or a
 * process invariant) together with the HLDDs that assign them, until none is left. Inputs and
 * outputs stay.
 */
final class HlddUnusedVariableBackend implements HlddVisitor {
    /**
     * When false, onModuleEnd returns at once and the module is left untouched.
     */
    private final boolean deleteUnused;

    HlddUnusedVariableBackend(final boolean deleteUnused) {
        this.deleteUnused = deleteUnused;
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
    }

    @Override
    public void onModuleEnd(final Module module) {
        if (!deleteUnused) {
            return;
        }
        // Removing an HLDD may leave the variables only it read unread, so repeat until nothing
        // changes.
        boolean changed = true;
        while (changed) {
            changed = false;
            // The read set is computed once per pass, so removals made in this pass only show up
            // in the next pass's read set.
            final Set<NodeVariable> read = getReadVariables(module);
            for (final ModuleProcess process : module.getProcesses()) {
                final HlddProcess hlddProcess = (HlddProcess) process;
                // Iterates over a copy, because HLDDs are removed from the process inside the
                // loop.
                for (final Hldd hldd : new ArrayList<>(hlddProcess.getHldds())) {
                    if (isUnused(hldd.getVariable(), read, module)) {
                        hlddProcess.remove(hldd);
                        changed = true;
                    }
                }
            }
            for (final NodeVariable variable : module.getVariables()) {
                if (isUnused(variable, read, module)) {
                    module.removeDeclaration(variable);
                    changed = true;
                }
            }
        }
    }

    @Override
    public void onProcessBegin(final ModuleProcess process) {
    }

    @Override
    public void onProcessEnd(final ModuleProcess process) {
    }

    @Override
    public void onHlddBegin(final Hldd hldd) {
    }

    @Override
    public void onHlddEnd(final Hldd hldd) {
    }

    /**
     * Union of the variables in every process invariant and the variables read by every HLDD root,
     * across all processes of the module.
     */
    private static Set<NodeVariable> getReadVariables(final Module module) {
        final Set<NodeVariable> result = new HashSet<>();
        for (final ModuleProcess process : module.getProcesses()) {
            final HlddProcess hlddProcess = (HlddProcess) process;
            HlddVariableAnalyzerBackend.addVariables(result, hlddProcess.getInvariant());
            for (final Hldd hldd : hlddProcess.getHldds()) {
                result.addAll(HlddVariableAnalyzerBackend.getReadVariables(hldd.getRootNode()));
            }
        }
        return result;
    }

    /**
     * Inputs and outputs are never unused, even when nothing reads them.
     */
    private static boolean isUnused(final NodeVariable variable, final Set<NodeVariable> read, final Module module) {
        if (read.contains(variable) || module.getInputs().contains(variable)
                || module.getOutputs().contains(variable)) {
            return false;
        }
        // An array element is used when its array is.
        final Set<NodeVariable> arrays = new HashSet<>();
        // The variables named in the user data node are the arrays the element belongs to. For
        // example, if element x has user data naming array m and m is read, x is kept.
        if (variable.getUserData() instanceof Node) {
            HlddVariableAnalyzerBackend.addVariables(arrays, (Node) variable.getUserData());
        }
        for (final NodeVariable array : arrays) {
            if (!isUnused(array, read, module)) {
                return false;
            }
        }
        return true;
    }
}
