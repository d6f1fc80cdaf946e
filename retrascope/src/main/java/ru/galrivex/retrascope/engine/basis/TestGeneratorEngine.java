package ru.galrivex.retrascope.engine.basis;

import java.util.Map;

import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.result.test.TestModel;

/**
 * An engine that makes tests (a {@link TestModel}) for a model.
 */
public abstract class TestGeneratorEngine extends Engine {
    protected TestGeneratorEngine(final String id, final EntityType inputType) {
        // The output type is always TestModel.TYPE.
        super(id, inputType, TestModel.TYPE);
    }

    /**
     * Narrowing the return type lets callers use the result without a cast.
     */
    @Override
    public abstract TestModel start(Map<EntityType, Entity> inputs);
}
