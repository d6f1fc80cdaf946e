package ru.galrivex.retrascope.model.hldd;

import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;

/**
 * Helpers for HLDD models.
 */
public final class HlddModelUtils {
    private HlddModelUtils() {}

    /**
     * @return whether some module (nested ones included) has no process with an HLDD or an
     * invariant, i.e. nothing to describe.
     */
    public static boolean containsEmptyModules(final HlddModel model) {
        for (final Module module : model.getModules()) {
            if (containsEmptyModules(module)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A module with no processes at all counts as empty.
     */
    private static boolean containsEmptyModules(final Module module) {
        boolean isEmpty = true;
        for (final ModuleProcess process : module.getProcesses()) {
            // Every process is cast to HlddProcess; a process of another type throws
            // ClassCastException.
            final HlddProcess hlddProcess = (HlddProcess) process;
            if (!hlddProcess.getHldds().isEmpty() || hlddProcess.getInvariant() != null) {
                isEmpty = false;
            }
        }
        for (final Module nested : module.getModules()) {
            // An empty nested module makes this module count as empty too, even when this module
            // has content.
            isEmpty |= containsEmptyModules(nested);
        }
        return isEmpty;
    }
}
