package ru.galrivex.retrascope.engine.gadd.transformer.hldd.version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * The SSA versions of all versioned variables.
 */
public final class VersionRegistry {
    private final Map<NodeVariable, Versions> versionsMap = new LinkedHashMap<>();

    public void addVersions(final Versions versions) {
        // One entry per original variable; adding versions for the same original again replaces
        // the earlier ones.
        versionsMap.put(versions.getOriginal(), versions);
    }

    /**
     * Makes every original variable hold its current value again (at the start of a block).
     */
    public void initAllValues() {
        for (final Versions versions : versionsMap.values()) {
            versions.initValue();
        }
    }

    /**
     * Only the versions, never the originals, in the order their originals were added.
     */
    public Collection<NodeVariable> getAllVersions() {
        final Collection<NodeVariable> result = new ArrayList<>();
        for (final Versions versions : versionsMap.values()) {
            result.addAll(versions.getVersions());
        }
        return result;
    }

    /**
     * Null when the variable has no versions; getAssignmentMap relies on that.
     */
    Versions getVersions(final NodeVariable original) {
        return versionsMap.get(original);
    }
}
