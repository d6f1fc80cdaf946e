package ru.galrivex.retrascope.engine.basis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.walker.ModelWalker;

/**
 * An engine that walks its input model with its walkers, makes its output, and then runs its
 * backends over the output.
 */
public abstract class ModelWalkerEngine extends Engine {
    private final EntityType inType;
    /**
     * Not final, because setWalkers may replace the walkers after construction.
     */
    private ModelWalker[] walkers;
    private final List<Backend> backends = new ArrayList<>();

    protected ModelWalkerEngine(final String id, final EntityType inType, final EntityType outType,
            final ModelWalker... walkers) {
        super(id, inType, outType);
        this.inType = inType;
        this.walkers = walkers;
    }

    protected void setWalkers(final ModelWalker... walkers) {
        this.walkers = walkers;
    }

    protected void addBackend(final Backend backend) {
        backends.add(backend);
    }

    /**
     * Runs before the walk; it may replace the input under the input type.
     */
    public void initialize(final Map<EntityType, Entity> inputs) {
    }

    public abstract Entity getOutput();

    @Override
    public Entity start(final Map<EntityType, Entity> inputs) {
        // Runs before the model is read, so a replacement put under the input type is the one that
        // is walked.
        initialize(inputs);
        // A non-Model input fails with ClassCastException. An absent one reaches the walkers as
        // null.
        final Model model = (Model) inputs.get(inType);
        for (final ModelWalker walker : walkers) {
            // Walkers run in the given order over the same model.
            walker.start(model);
        }
        // Read only after every walker; the backends then run on it in the order they were added,
        // and this same object is returned.
        final Entity output = getOutput();
        for (final Backend backend : backends) {
            backend.start(output);
        }
        return output;
    }
}
