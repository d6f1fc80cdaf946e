package ru.galrivex.retrascope.model.hldd;

/**
 * A visitor that builds an {@link HlddModel}.
 */
public interface HlddBuilder {
    /**
     * Returns the built model; the interface sets no rule on when it is complete.
     */
    HlddModel getModel();
}
