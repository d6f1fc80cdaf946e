/*
 * Drives a CfgVisitor over a control flow model, firing Begin and End callbacks around each
 * element and checking the visitor's status after each step. start enters the model, its modules
 * and their processes; each process hands its children to processChildren, which subclasses
 * implement to choose the order, and visitNode dispatches every statement reached that way to a
 * type-specific method before calling goToNextStatement. ABORT makes the enclosing visit methods
 * return before their End callbacks. The set of visited statement ids is shared with subclasses
 * through getVisited and addVisited.
 */
package ru.galrivex.retrascope.model.cfg.walker;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.model.cfg.CfgAssertStatement;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgLoopStatement;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgStatement;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgVisitor;
import ru.galrivex.retrascope.model.cfg.CfgWaitStatement;
import ru.galrivex.retrascope.util.LogMessage;

/**
 * Base walker for visiting all CFG control flow elements.
 * The order of children visiting is defined by subclasses.
 */

public abstract class CfgWalker {

    private final CfgVisitor visitor;
    private final CfgWalkerMode mode;
    /**
     * Holds statement ids with duplicates collapsed and insertion order kept; no method here
     * clears it, so one walker instance remembers ids across calls to start.
     */
    private final Set<String> visited = new LinkedHashSet<>();

    //------ Constructors

    public CfgWalker(CfgVisitor visitor, CfgWalkerMode mode) {
        InvariantChecks.checkNotNull(visitor);
        InvariantChecks.checkNotNull(mode);

        this.visitor = visitor;
        this.mode = mode;
    }

    //------ Getters

    public CfgVisitor getVisitor() {
        return visitor;
    }

    public CfgWalkerMode getMode() {
        return mode;
    }

    public Collection<String> getVisited() {
        // Returns the live set, so changes made through it affect later visited checks.
        return visited;
    }

    public void addVisited(String visitedId) {
        InvariantChecks.checkNotNull(visitedId);
        visited.add(visitedId);
    }

    public void addVisited(Collection<String> visitedIds) {
        InvariantChecks.checkNotNull(visitedIds);
        for (String visitedId : visitedIds) {
            addVisited(visitedId);
        }
    }

    //------ Visit methods

    public void start(CfgModel model) {
        InvariantChecks.checkNotNull(model);
        visitor.onRootBegin();
        // An ABORT from onRootBegin returns before onRootEnd, while a status that is neither OK
        // nor ABORT skips the model but still reaches onRootEnd.
        if (isStatus(CfgVisitor.Status.ABORT)) {
            return;
        }

        if (isStatus(CfgVisitor.Status.OK)) {
            visitCfgModel(model);
            if (isStatus(CfgVisitor.Status.ABORT)) {
                return;
            }
        }

        visitor.onRootEnd();
    }

    public void visitNode(CfgStatement node) {
        InvariantChecks.checkNotNull(node);

        // Decide the type of the node and its children
        visitor.onNodeBegin(node);
        // There is no status check after onNodeBegin or after the dispatch, so onNodeEnd and
        // goToNextStatement run even when the visitor aborted inside the type-specific method.
        switch (node.getType()) {
            case MODULE:
                visitModule((CfgModule)node);
                break;
            case PROCESS:
                visitProcess((CfgProcess)node);
                break;
            case ASSERT:
                visitAssert((CfgAssertStatement)node);
                break;
            case BASIC_BLOCK:
                visitBasicBlock((CfgBlockStatement)node);
                break;
            case CASE:
                visitCase((CfgCaseStatement)node);
                break;
            case SWITCH:
                visitSwitch((CfgSwitchStatement)node);
                break;
            case LOOP:
                visitLoop((CfgLoopStatement)node);
                break;
            case WAIT:
                visitWait((CfgWaitStatement)node);
                break;
            default:
                // A type not listed here raises an exception after onNodeBegin has already fired.
                throw RetrascopeRuntimeException.makeException(LogMessage.UNSUPPORTED_TYPE, node.getType());
        }

        // Then check the node on the backward path
        visitor.onNodeEnd(node);
        // For BFS this polls the next queued statement, so the walk continues from here; for DFS
        // it does nothing.
        goToNextStatement();
    }

    //------ Walker methods to be implemented by successors

    public abstract void processChildren(CfgStatement statement);

    /**
     * This is called once at the end of every visitNode, and in every process before its End
     * callback.
     */
    public abstract void goToNextStatement();

    //------ Loop statement

    private void visitLoop(CfgLoopStatement node) {
        visitor.onLoopBegin(node);
        if (processStatement(node)) {
            return;
        }
        visitor.onLoopEnd(node);
    }

    //------ Walker internal chores

    protected boolean isStatus(CfgVisitor.Status status) {
        return visitor.getStatus() == status;
    }

    private void visitCfgModel(CfgModel model) {
        visitor.onCfgModelBegin();
        if (isStatus(CfgVisitor.Status.ABORT)) {
            return;
        }

        if (isStatus(CfgVisitor.Status.OK)) {
            final Collection<CfgModule> modules = model.getModules();
            for (CfgModule module : modules) {
                // Modules, and the processes in visitModule, are entered directly rather than
                // through visitNode. So onNodeBegin and onNodeEnd are not fired for them, and
                // goToNextStatement only by visitProcess.
                visitModule(module);
                if (isStatus(CfgVisitor.Status.ABORT)) {
                    return;
                }
            }
        }

        visitor.onCfgModelEnd();
    }

    private void visitModule(CfgModule node) {
        visitor.onModuleBegin(node);
        if (isStatus(CfgVisitor.Status.ABORT)) {
            return;
        }

        if (isStatus(CfgVisitor.Status.OK)) {
            // Visit processes
            final Collection<CfgProcess> processes = node.getProcesses();
            for (CfgProcess process : processes) {
                // Processes of a module are visited before its nested modules, and nested modules
                // are entered recursively, so this part of the order is depth first whatever the
                // walker mode.
                visitProcess(process);
                if (isStatus(CfgVisitor.Status.ABORT)) {
                    return;
                }
            }

            // Visit nested modules
            final Collection<CfgModule> modules = node.getModules();
            for (CfgModule module : modules) {
                visitModule(module);
                if (isStatus(CfgVisitor.Status.ABORT)) {
                    return;
                }
            }
        }

        visitor.onModuleEnd(node);
    }

    private void visitProcess(CfgProcess node) {
        visitor.onProcessBegin(node);
        // A true result means the visitor aborted, in which case onProcessEnd is not called.
        if (processStatement(node)) {
            return;
        }
        // A process is not entered through visitNode, so the walk of the children it queued
        // (BFS) starts here.
        goToNextStatement();
        if (isStatus(CfgVisitor.Status.ABORT)) {
            return;
        }
        visitor.onProcessEnd(node);
    }

    private boolean processStatement(CfgStatement node) {
        // Returning true tells the caller to skip its End callback; children are processed only
        // while the status is OK, and any status other than OK or ABORT returns false, so the End
        // callback still fires without visiting children.
        if (isStatus(CfgVisitor.Status.ABORT)) {
            return true;
        }

        if (isStatus(CfgVisitor.Status.OK)) {
            processChildren(node);
            if (isStatus(CfgVisitor.Status.ABORT)) {
                return true;
            }
        }
        return false;
    }

    private void visitAssert(CfgAssertStatement assertStatement) {
        visitor.onAssertBegin(assertStatement);
        if (processStatement(assertStatement)) {
            return;
        }
        visitor.onAssertEnd(assertStatement);
    }

    private void visitSwitch(CfgSwitchStatement node) {
        visitor.onSwitchBegin(node);
        if (processStatement(node)) {
            return;
        }
        visitor.onSwitchEnd(node);
    }

    private void visitCase(CfgCaseStatement node) {
        visitor.onCaseBegin(node);
        if (processStatement(node)) {
            return;
        }
        visitor.onCaseEnd(node);
    }

    private void visitBasicBlock(CfgBlockStatement node) {
        visitor.onBasicBlockBegin(node);
        if (processStatement(node)) {
            return;
        }
        visitor.onBasicBlockEnd(node);
    }

    private void visitWait(CfgWaitStatement node) {
        visitor.onWaitBegin(node);
        if (processStatement(node)) {
            return;
        }
        visitor.onWaitEnd(node);
    }

}
