/*
 * Turns the Arguments entity into a CfgModel. The listed files go into one zamia IGManager, which
 * elaborates them into a single top module. An IgStructureVisitor walks that module's structure to
 * fill a new CfgModule. The model holding only that module is then rewritten in place by each
 * backend in list order and returned. A ZamiaException from reading or elaborating any file ends
 * the run as a RetrascopeException with CANT_PARSE.
 */
package ru.galrivex.retrascope.parser.vhdl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.zamia.ZamiaException;
import org.zamia.instgraph.IGManager;
import org.zamia.instgraph.IGModule;
import org.zamia.instgraph.interpreter.IGInterpreterRuntimeEnv;
import org.zamia.util.PathName;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.basis.Backend;
import ru.galrivex.retrascope.engine.cfg.CfgVisitorBackend;
import ru.galrivex.retrascope.model.basis.walker.WalkerMode;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.parser.basis.backend.CfgBlockSeqBackend;
import ru.galrivex.retrascope.parser.basis.backend.CfgEmptyCaseBackend;
import ru.galrivex.retrascope.parser.basis.backend.CfgEventListToNodeBackend;
import ru.galrivex.retrascope.parser.basis.backend.CfgInitialProcessBackend;
import ru.galrivex.retrascope.parser.basis.backend.CfgLoopBackend;
import ru.galrivex.retrascope.parser.basis.backend.CfgRangedSwitchBackend;
import ru.galrivex.retrascope.parser.basis.backend.CfgStatisticBackend;
import ru.galrivex.retrascope.parser.basis.backend.CfgSwitchSequenceBackend;
import ru.galrivex.retrascope.util.LogMessage;

/**
 * Reads the VHDL files of the command line, elaborates the top entity (the last one read with an
 * architecture) into a CfgModule named after it, with unprefixed variable names, and runs the CFG
 * passes on the model.
 */
public final class VhdlParserEngine extends Engine {
    public static final String ENGINE_ID = "hdl-parser";

    public VhdlParserEngine() {
        // The engine's id is given to Engine along with the entity type it takes (Arguments) and
        // the one it makes (CfgModel).
        super(ENGINE_ID, Arguments.TYPE, CfgModel.TYPE);
    }

    @Override
    public Entity start(final Map<EntityType, Entity> inputs) {
        // getInputEntity fetches the Arguments entity from the inputs by its type; files are added
        // to the manager in the order they are listed.
        final List<String> files = getInputEntity(inputs, Arguments.class, Arguments.TYPE).getFiles();
        final IGManager manager = new IGManager();
        final IGModule top;
        try {
            for (final String file : files) {
                manager.addFile(file);
            }
            // elaborate(null) names no top, so the manager chooses it; a failure in any file or in
            // elaboration falls into the catch below.
            top = manager.elaborate(null);
        } catch (ZamiaException e) {
            // Only the message of the ZamiaException is kept, not the exception itself, unlike
            // VariableBuilder.lookUp, which wraps the whole exception.
            throw new RetrascopeException(LogMessage.CANT_PARSE, e.getMessage());
        }

        final CfgModule module = new CfgModule(top.getId());
        // The visitor gets its own fresh interpreter runtime env, and the walk starts from the
        // root path, an empty PathName; VariableBuilder.getStaticType asks the visitor for a
        // runtime env when it makes types static.
        new IgStructureVisitor(manager, new IGInterpreterRuntimeEnv(), module).visit(top.getStructure(), new PathName(""));
        final CfgModel model = new CfgModel();
        model.addModule(module);
        // Every backend changes the same model in turn, so each pass sees the result of all
        // earlier ones; reordering the list changes what each pass receives.
        for (final Backend backend : getBackends()) {
            backend.start(model);
        }
        return model;
    }

    /**
     * The passes in order: initial processes and loops first (no later pass takes loops), then the
     * sensitivity lists as switches, empty cases before the switch merges, blocks last.
     */
    private static List<Backend> getBackends() {
        // Each pass but the last is wrapped in a CfgVisitorBackend that walks the graph in
        // DFS_NO_RPT mode; CfgStatisticBackend is not wrapped and runs after all of them.
        return Arrays.asList(
                new CfgVisitorBackend(CfgInitialProcessBackend.NAME, new CfgInitialProcessBackend(), WalkerMode.DFS_NO_RPT),
                new CfgVisitorBackend(CfgLoopBackend.NAME, new CfgLoopBackend(), WalkerMode.DFS_NO_RPT),
                new CfgVisitorBackend(CfgEventListToNodeBackend.NAME, new CfgEventListToNodeBackend(), WalkerMode.DFS_NO_RPT),
                new CfgVisitorBackend(CfgEmptyCaseBackend.NAME, new CfgEmptyCaseBackend(), WalkerMode.DFS_NO_RPT),
                new CfgVisitorBackend(CfgSwitchSequenceBackend.NAME, new CfgSwitchSequenceBackend(), WalkerMode.DFS_NO_RPT),
                new CfgVisitorBackend(CfgRangedSwitchBackend.NAME, new CfgRangedSwitchBackend(), WalkerMode.DFS_NO_RPT),
                new CfgVisitorBackend(CfgBlockSeqBackend.NAME, new CfgBlockSeqBackend(), WalkerMode.DFS_NO_RPT),
                new CfgStatisticBackend());
    }
}
