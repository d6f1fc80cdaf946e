package ru.galrivex.retrascope.engine.basis;

import ru.galrivex.retrascope.basis.Entity;

/**
 * A pass an engine runs over the entity it has made.
 */
public interface Backend {
    /**
     * Receives the engine's output after every walker has run.
     */
    void start(Entity entity);
}
