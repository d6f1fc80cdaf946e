package ru.galrivex.retrascope.model.hldd;

import java.util.ArrayList;

import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.walker.ModelWalker;

/**
 * Walks an HLDD model: the model, then each module depth first (its processes with their HLDDs,
 * then its nested modules), then the end of the model. The visitor may change the model as it
 * goes: the walker iterates over copies.
 */
public class HlddWalker implements ModelWalker {
    private final HlddVisitor visitor;

    public HlddWalker(final HlddVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public void start(final Model model) {
        visitor.onModelBegin(model);
        // Iterating a copy lets the visitor add or remove modules during the walk; modules it adds
        // are not visited.
        for (final Module module : new ArrayList<>(model.getModules())) {
            visitModule(module);
        }
        visitor.onModelEnd(model);
    }

    private void visitModule(final Module module) {
        visitor.onModuleBegin(module);
        for (final ModuleProcess process : new ArrayList<>(module.getProcesses())) {
            visitor.onProcessBegin(process);
            // Each process is cast to HlddProcess, so the walker works only on models whose
            // processes all are HlddProcess.
            for (final Hldd hldd : new ArrayList<>(((HlddProcess) process).getHldds())) {
                visitor.onHlddBegin(hldd);
                visitor.onHlddEnd(hldd);
            }
            visitor.onProcessEnd(process);
        }
        // Nested modules come after all processes of this module, and onModuleEnd comes after
        // them.
        for (final Module nested : new ArrayList<>(module.getModules())) {
            visitModule(nested);
        }
        visitor.onModuleEnd(module);
    }
}
