/*
 * Runs a visitor over an EFSM model in a fixed order and returns whatever the subclass builds from
 * it. start calls initialize, fetches the model input, reports the model's begin, walks each
 * module, reports the model's end, and only then asks getOutput for the result. Inside a module,
 * each process is treated as an EFSM: all of its states are reported, then all of its transitions,
 * each with its begin and end calls back to back. The module's nested modules come after its own
 * processes, and the module's end comes last.
 */
package ru.galrivex.retrascope.engine.efsm;

import java.util.Map;

import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModelVisitor;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * An engine that walks its input EFSM model with a visitor and then makes its output.
 */
public abstract class EfsmEngine extends Engine {
    protected final EfsmModelVisitor visitor;

    protected EfsmEngine(final String id, final EfsmModelVisitor visitor, final EntityType outType) {
        super(id, EfsmModel.TYPE, outType);
        this.visitor = visitor;
    }

    /**
     * Runs before the walk.
     */
    public void initialize(final Map<EntityType, Entity> inputs) {
    }

    public abstract Entity getOutput();

    @Override
    public Entity start(final Map<EntityType, Entity> inputs) {
        // initialize runs before the model is fetched, so a subclass can set itself up from the
        // same inputs before any visitor call.
        initialize(inputs);
        final EfsmModel model = getInputEntity(inputs, EfsmModel.class, EfsmModel.TYPE);
        visitor.onEfsmModelBegin(model);
        for (final Module module : model.getModules()) {
            visit((EfsmModule) module);
        }
        visitor.onEfsmModelEnd(model);
        return getOutput();
    }

    private void visit(final EfsmModule module) {
        visitor.onEfsmModuleBegin(module);
        for (final ModuleProcess process : module.getProcesses()) {
            final Efsm efsm = (Efsm) process;
            visitor.onEfsmBegin(efsm);
            for (final EfsmState state : efsm.getStates()) {
                visitor.onStateBegin(state);
                visitor.onStateEnd(state);
            }
            for (final EfsmTransition transition : efsm.getTransitions()) {
                visitor.onTransitionBegin(transition);
                visitor.onTransitionEnd(transition);
            }
            visitor.onEfsmEnd(efsm);
        }
        // The recursion is depth-first: a nested module's whole walk, including its end, finishes
        // before the enclosing module's end is reported.
        for (final Module nested : module.getModules()) {
            visit((EfsmModule) nested);
        }
        visitor.onEfsmModuleEnd(module);
    }
}
