package ru.galrivex.retrascope.model.basis.walker;

import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;

/**
 * Callbacks of a model walk. Begin and End callbacks surround the visit of each element; the
 * status is read after each callback.
 */
public interface ModelVisitor {

    enum Status {
        /** Go on. */
        OK,
        /** Skip the children of the current element; End callbacks still come. */
        SKIP,
        /** Stop the walk at once, with no further callback. */
        ABORT
    }

    /**
     * Read by the walker after every callback and never reset by it, so a SKIP the visitor keeps
     * returning also skips the children of every later element.
     */
    Status getStatus();

    /**
     * The root and statement callbacks do nothing unless overridden: walkers of models without
     * statements call only the model, module and process callbacks.
     */
    default void onRootBegin() {
    }

    default void onRootEnd() {
    }

    /**
     * Called for every model walk, unlike the root and statement callbacks, which have empty
     * defaults.
     */
    void onModelBegin(Model model);

    void onModelEnd(Model model);

    void onModuleBegin(Module module);

    void onModuleEnd(Module module);

    void onProcessBegin(ModuleProcess process);

    void onProcessEnd(ModuleProcess process);

    default void onStatementBegin(Statement statement) {
    }

    default void onStatementEnd(Statement statement) {
    }
}
