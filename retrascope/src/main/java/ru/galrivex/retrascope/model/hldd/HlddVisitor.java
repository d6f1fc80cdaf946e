package ru.galrivex.retrascope.model.hldd;

import ru.galrivex.retrascope.model.basis.walker.ModelVisitor;

/**
 * A visitor of an {@link HlddModel}: the model callbacks, then one pair of callbacks per HLDD of a
 * process.
 */
public interface HlddVisitor extends ModelVisitor {
    /**
     * The walker calls onHlddEnd for the same HLDD right after this, with nothing visited in
     * between.
     */
    void onHlddBegin(Hldd hldd);

    void onHlddEnd(Hldd hldd);
}
