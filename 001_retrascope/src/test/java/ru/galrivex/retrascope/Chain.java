package ru.galrivex.retrascope;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.lang3.ArrayUtils;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;

/**
 * Runs engines on a test design of src/test/resources/vhdl as the start does: in chain order, each
 * on a copy of one map that begins with the command line parsed against all options.
 */
public final class Chain {
    private Chain() {
    }

    public static String design(final String name) throws Exception {
        return Paths.get(Chain.class.getResource("/vhdl/" + name).toURI()).toString();
    }

    /**
     * @return the command line and the output of each engine, by type.
     */
    public static Map<EntityType, Entity> run(final String name, final List<Engine> engines, final String... options)
            throws Exception {
        final String[] args = ArrayUtils.insert(0, options, design(name));
        final Map<EntityType, Entity> entities = new HashMap<>();
        entities.put(Arguments.TYPE, new Arguments(args, new DefaultParser().parse(Retrascope.getOptions(), args)));
        for (final Engine engine : engines) {
            entities.put(engine.getOutputType(), engine.start(new HashMap<>(entities)));
        }
        return entities;
    }
}
