package ru.galrivex.retrascope.model.cfg;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.basis.walker.ModelVisitor;
import ru.galrivex.retrascope.model.basis.walker.ModelWalker;
import ru.galrivex.retrascope.model.basis.walker.WalkerMode;

/**
 * Depth-first walker of a control-flow model. Modules and processes are entered in order (the
 * processes of a module before its nested modules); a process body is walked along the
 * control-flow successors (see {@link StatementUtils#getSuccessors}), so every statement is
 * visited inside the visit of the one before it and a path ends where a statement has no
 * successor. Processes and body statements get onStatementBegin/End; modules do not. In DFS every path is walked; in DFS_NO_RPT each statement only once.
 *
 * <p>The status is checked after every callback: ABORT returns at once with no End callback;
 * any other status than OK skips the children (the rest of the path) but still fires the End
 * callbacks. The kind callbacks (onBlockBegin, ...) are called only for a {@link CfgVisitor}.
 * Successors and processes are read after the Begin callbacks, so a visitor may rewrite them.
 */
public class CfgDfsWalker implements ModelWalker {

    private final ModelVisitor visitor;
    private final WalkerMode mode;
    /**
     * The visited statements, by identity; cleared at each start.
     */
    private final Set<Statement> visited = Collections.newSetFromMap(new IdentityHashMap<>());

    public CfgDfsWalker(final ModelVisitor visitor, final WalkerMode mode) {
        InvariantChecks.checkNotNull(visitor);
        InvariantChecks.checkNotNull(mode);
        // Only the DFS modes are accepted.
        InvariantChecks.checkTrue(mode == WalkerMode.DFS || mode == WalkerMode.DFS_NO_RPT);

        this.visitor = visitor;
        this.mode = mode;
    }

    public ModelVisitor getVisitor() {
        return visitor;
    }

    @Override
    public void start(final Model model) {
        InvariantChecks.checkNotNull(model);
        // Cleared so that a reused walker in DFS_NO_RPT mode visits every statement again on a new
        // start.
        visited.clear();

        visitor.onRootBegin();
        if (isStatus(ModelVisitor.Status.ABORT)) {
            return;
        }
        // SKIP after onRootBegin skips the whole model, but onRootEnd still fires.
        if (isStatus(ModelVisitor.Status.OK)) {
            visitModel(model);
            if (isStatus(ModelVisitor.Status.ABORT)) {
                return;
            }
        }
        visitor.onRootEnd();
    }

    private boolean isStatus(final ModelVisitor.Status status) {
        return visitor.getStatus() == status;
    }

    private void visitModel(final Model model) {
        visitor.onModelBegin(model);
        if (isStatus(ModelVisitor.Status.ABORT)) {
            return;
        }
        if (isStatus(ModelVisitor.Status.OK)) {
            // SKIP after onModelBegin skips all modules, but onModelEnd still fires.
            for (final Module module : model.getModules()) {
                visitModule(module);
                if (isStatus(ModelVisitor.Status.ABORT)) {
                    return;
                }
            }
        }
        visitor.onModelEnd(model);
    }

    private void visitModule(final Module module) {
        visitor.onModuleBegin(module);
        if (isStatus(ModelVisitor.Status.ABORT)) {
            return;
        }
        if (isStatus(ModelVisitor.Status.OK)) {
            for (final ModuleProcess process : module.getProcesses()) {
                visitProcess(process);
                if (isStatus(ModelVisitor.Status.ABORT)) {
                    return;
                }
            }
            // Nested modules come after all processes of the module, so their processes are
            // visited after those of the outer module.
            for (final Module nested : module.getModules()) {
                visitModule(nested);
                if (isStatus(ModelVisitor.Status.ABORT)) {
                    return;
                }
            }
        }
        visitor.onModuleEnd(module);
    }

    /**
     * A process is a statement too: onStatementBegin and onStatementEnd surround its body.
     */
    private void visitProcess(final ModuleProcess process) {
        visitor.onProcessBegin(process);
        // Only ABORT is checked here; a SKIP from onProcessBegin takes effect only if it is still
        // the status after onStatementBegin.
        if (isStatus(ModelVisitor.Status.ABORT)) {
            return;
        }
        // The process itself is never added to visited; only body statements are marked.
        visitStatement(process);
        if (isStatus(ModelVisitor.Status.ABORT)) {
            return;
        }
        visitor.onProcessEnd(process);
    }

    private void visitSuccessors(final Statement statement) {
        // visited spans all processes of one start, so in DFS_NO_RPT a statement reached from one
        // process is not entered again from another.
        for (final Statement successor : StatementUtils.getSuccessors(statement)) {
            // The statement is marked before the visit, so it is not entered again from inside
            // its own subtree.
            if (mode == WalkerMode.DFS_NO_RPT && !visited.add(successor)) {
                continue;
            }
            visitNode(successor);
            // Only ABORT stops the remaining successors; a SKIP set inside one successor's visit
            // does not stop its siblings.
            if (isStatus(ModelVisitor.Status.ABORT)) {
                return;
            }
        }
    }

    /**
     * The kind callbacks surround the statement callbacks, so onStatementEnd of the last
     * statement of a path sees the open blocks and cases of the path.
     */
    private void visitNode(final Statement statement) {
        onBegin(statement);
        // A SKIP from the kind Begin callback is not acted on here; the status read after
        // onStatementBegin decides.
        if (isStatus(ModelVisitor.Status.ABORT)) {
            return;
        }
        visitStatement(statement);
        if (isStatus(ModelVisitor.Status.ABORT)) {
            return;
        }
        // The kind End callback fires even when the children were skipped.
        onEnd(statement);
    }

    private void visitStatement(final Statement statement) {
        visitor.onStatementBegin(statement);
        if (isStatus(ModelVisitor.Status.ABORT)) {
            return;
        }
        if (isStatus(ModelVisitor.Status.OK)) {
            visitSuccessors(statement);
            if (isStatus(ModelVisitor.Status.ABORT)) {
                return;
            }
        }
        visitor.onStatementEnd(statement);
    }

    private void onBegin(final Statement statement) {
        // A plain ModelVisitor, or a statement that is not a CfgStatement, gets no kind callback.
        if (!(visitor instanceof CfgVisitor) || !(statement instanceof CfgStatement)) {
            return;
        }
        final CfgVisitor cfgVisitor = (CfgVisitor) visitor;
        // Each cast relies on getType matching the class, as each CfgStatement subclass here
        // returns its own kind.
        switch (((CfgStatement) statement).getType()) {
            case BASIC_BLOCK:
                cfgVisitor.onBlockBegin((CfgBlockStatement) statement);
                break;
            case SWITCH:
                cfgVisitor.onSwitchBegin((CfgSwitchStatement) statement);
                break;
            case CASE:
                cfgVisitor.onCaseBegin((CfgCaseStatement) statement);
                break;
            case LOOP:
                cfgVisitor.onLoopBegin((CfgLoopStatement) statement);
                break;
            case WAIT:
                cfgVisitor.onWaitBegin((CfgWaitStatement) statement);
                break;
            case ASSERT:
                cfgVisitor.onAssertBegin((CfgAssertStatement) statement);
                break;
            // MODULE and PROCESS come here and get only the statement callbacks.
            default:
                break;
        }
    }

    private void onEnd(final Statement statement) {
        if (!(visitor instanceof CfgVisitor) || !(statement instanceof CfgStatement)) {
            return;
        }
        final CfgVisitor cfgVisitor = (CfgVisitor) visitor;
        switch (((CfgStatement) statement).getType()) {
            case BASIC_BLOCK:
                cfgVisitor.onBlockEnd((CfgBlockStatement) statement);
                break;
            case SWITCH:
                cfgVisitor.onSwitchEnd((CfgSwitchStatement) statement);
                break;
            case CASE:
                cfgVisitor.onCaseEnd((CfgCaseStatement) statement);
                break;
            case LOOP:
                cfgVisitor.onLoopEnd((CfgLoopStatement) statement);
                break;
            case WAIT:
                cfgVisitor.onWaitEnd((CfgWaitStatement) statement);
                break;
            case ASSERT:
                cfgVisitor.onAssertEnd((CfgAssertStatement) statement);
                break;
            default:
                break;
        }
    }
}
