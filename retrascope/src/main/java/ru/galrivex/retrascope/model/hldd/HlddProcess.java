package ru.galrivex.retrascope.model.hldd;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.ModuleProcess;

/**
 * A process as HLDDs, one per assigned variable, and an invariant that its variables satisfy at
 * every step (may be null).
 */
public class HlddProcess extends ModuleProcess {
    /**
     * A list, not a set: the same Hldd can be added twice, and remove drops only its first
     * occurrence.
     */
    private final List<Hldd> hldds = new ArrayList<>();
    private Node invariant;

    /**
     * Makes an empty process with the name and meta information of the source process.
     */
    public HlddProcess(final ModuleProcess source) {
        super(source);
        removeAllStatements();
    }

    public void add(final Hldd hldd) {
        hldds.add(hldd);
    }

    public void remove(final Hldd hldd) {
        hldds.remove(hldd);
    }

    public List<Hldd> getHldds() {
        return hldds;
    }

    public Node getInvariant() {
        return invariant;
    }

    public void setInvariant(final Node invariant) {
        // Null means no invariant. HlddModelUtils counts a process with only an invariant as
        // non-empty.
        this.invariant = invariant;
    }
}
