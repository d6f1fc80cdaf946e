package ru.galrivex.retrascope;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.lang3.ArrayUtils;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModule;

/**
 * Runs engines on a test design of src/test/resources/vhdl as the start does: in chain order, each
 * on a copy of one map that begins with the command line parsed against all options.
 */
public final class Chain {
    private Chain() {
    }

    public static String design(final String name) throws Exception {
        // Resolves through the class path, so the design must exist under /vhdl in the test
        // resources. For a missing one, getResource returns null and toURI throws.
        return Paths.get(Chain.class.getResource("/vhdl/" + name).toURI()).toString();
    }

    /**
     * @return the command line parsed against all options.
     */
    public static Arguments arguments(final String... args) throws Exception {
        return new Arguments(args, new DefaultParser().parse(Retrascope.getOptions(), args));
    }

    /**
     * @return the command line and the output of each engine, by type.
     */
    public static Map<EntityType, Entity> run(final String name, final List<Engine> engines, final String... options)
            throws Exception {
        final Map<EntityType, Entity> entities = new HashMap<>();
        // The design path is inserted first, before the given options.
        entities.put(Arguments.TYPE, arguments(ArrayUtils.insert(0, options, design(name))));
        for (final Engine engine : engines) {
            // Each engine gets a copy, so its changes do not reach later engines. A later engine
            // with the same output type replaces the earlier entry.
            entities.put(engine.getOutputType(), engine.start(new HashMap<>(entities)));
        }
        return entities;
    }

    /**
     * @return the non-initial EFSMs of the first module of the EFSM model of the entities.
     */
    public static Collection<Efsm> efsms(final Map<EntityType, Entity> entities) {
        // Throws if the map has no EFSM model or the model has no modules. Only the first module
        // in iteration order is used.
        return ((EfsmModule) ((EfsmModel) entities.get(EfsmModel.TYPE)).getModules().iterator().next()).getNonInitialEfsms();
    }

    /**
     * @return the process of the name in the modules of the model.
     */
    public static <T extends ModuleProcess> T process(final Model model, final String name) {
        // Collects the processes of all modules in module order. The first with the name wins, so
        // a repeated name resolves to the earliest module.
        final List<ModuleProcess> processes = new ArrayList<>();
        for (final Module module : model.getModules()) {
            processes.addAll(module.getProcesses());
        }
        return process(processes, name);
    }

    /**
     * @return the process of the name among the processes; an AssertionError if there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ModuleProcess> T process(final Collection<? extends ModuleProcess> processes,
                                                      final String name) {
        for (final ModuleProcess process : processes) {
            if (process.getName().equals(name)) {
                // Unchecked cast. A wrong T shows up as a ClassCastException where the caller uses
                // the result.
                return (T) process;
            }
        }
        throw new AssertionError("no process " + name);
    }
}
