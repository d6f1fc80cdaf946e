/*
 * Builds the whole SMV text in one buffer and writes it to the file only in onModelEnd.
 * onModelBegin must come first because it clears the buffer and the module counter. onModuleBegin
 * sets currentModule and currentPhaseVars for the module's processes and HLDDs and prints the
 * MODULE header and the VAR section. onProcessBegin then prints the process invariant, and
 * onHlddBegin prints one assignment per HLDD, using getCase and getGuard for nested decision
 * nodes.
 */
package ru.galrivex.retrascope.engine.hldd.printer.smv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddUtils;
import ru.galrivex.retrascope.engine.hldd.printer.smv.utils.SmvExprPrinter;
import ru.galrivex.retrascope.engine.hldd.printer.smv.utils.SmvPrinterUtils;
import ru.galrivex.retrascope.engine.hldd.printer.smv.utils.SmvReservedWords;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.Model;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.hldd.Hldd;
import ru.galrivex.retrascope.model.hldd.HlddConditionNode;
import ru.galrivex.retrascope.model.hldd.HlddEdge;
import ru.galrivex.retrascope.model.hldd.HlddNode;
import ru.galrivex.retrascope.model.hldd.HlddProcess;
import ru.galrivex.retrascope.model.hldd.HlddTerminalNode;
import ru.galrivex.retrascope.model.hldd.HlddVisitor;

/**
 * Prints an HLDD model as an SMV model into a file, one MODULE per HLDD module (the first one is
 * main). A module gets its variables (VAR, with INVAR and init), then, per process, its invariant
 * (INVAR) and its HLDDs: a registered HLDD as next(v) := case ... esac, an immediate one as an
 * assignment of a declared variable or as a DEFINE. The file is written when the walk ends.
 */
public class HlddSmvVisitor implements HlddVisitor {
    /**
     * One indentation step; nested case blocks are indented by depth through
     * SmvPrinterUtils.getWhitespace, and their branches by one more step.
     */
    private static final String INDENT = "  ";

    private final String fileName;
    private final StringBuilder text = new StringBuilder();
    private final SmvExprPrinter exprPrinter = new SmvExprPrinter();
    /**
     * Counts the modules begun since onModelBegin; only the first one is named main.
     */
    private int moduleCount;

    /**
     * The module being printed.
     */
    protected Module currentModule;
    /**
     * The declared phase variables of the processes of the current module.
     */
    protected Map<NodeVariable, ModuleProcess> currentPhaseVars = new LinkedHashMap<>();

    /**
     * Only the path is kept here; nothing is written until onModelEnd.
     */
    public HlddSmvVisitor(final String fileName) {
        this.fileName = fileName;
    }

    protected void append(final String string) {
        text.append(string);
    }

    protected void appendLine() {
        text.append('\n');
    }

    protected void appendLine(final String string) {
        text.append(string).append('\n');
    }

    protected SmvExprPrinter getExprPrinter() {
        return exprPrinter;
    }

    /**
     * Substitutions are applied before printing, and logic values are replaced afterwards in the
     * printed text, so a constant spelled true or false comes out as the SMV literal.
     */
    protected String getExprDescription(final Node node) {
        return SmvExprPrinter.replaceLogicValues(
                exprPrinter.toString(SmvPrinterUtils.makeSubstitutions(node, true)));
    }

    @Override
    public Status getStatus() {
        return Status.OK;
    }

    @Override
    public void onModelBegin(final Model model) {
        // Clearing the buffer and the counter lets one visitor print a second model without
        // repeating the first model's text or naming a second module main.
        text.setLength(0);
        moduleCount = 0;
    }

    @Override
    public void onModelEnd(final Model model) {
        try {
            // The whole buffer is written in one call as UTF-8, replacing any earlier content of
            // the file; an IOException is rethrown wrapped in a RetrascopeException.
            Files.write(Paths.get(fileName), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            throw new RetrascopeException(e);
        }
    }

    @Override
    public void onModuleBegin(final Module module) {
        currentModule = module;
        // A fresh map for each module keeps an earlier module's phase variables out of this one.
        currentPhaseVars = new LinkedHashMap<>();
        for (final ModuleProcess process : module.getProcesses()) {
            if (process.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME)) {
                final String name = process.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME);
                // A phase variable name that the module does not declare is skipped, so only
                // declared phase variables are recorded.
                if (module.declares(name)) {
                    currentPhaseVars.put(module.getVariable(name), process);
                }
            }
        }

        // The post-increment compares the old count, so with modules A and B, A is printed as main
        // and B under its own name.
        final String name = moduleCount++ == 0
                ? SmvReservedWords.MAIN_MODULE.toString() : SmvPrinterUtils.getName(module.getName());
        append(SmvPrinterUtils.getModuleDeclaration(name));

        // The inputs are free variables: they get no init, so the initial state does not fix them.
        final Map<NodeVariable, Declaration> declarations = new LinkedHashMap<>(module.getDeclarationMap());
        for (final NodeVariable input : module.getInputs()) {
            final Declaration declaration = declarations.get(input);
            // An input keeps only its invariant, with a null init; an input with no declaration
            // maps to null.
            declarations.put(input, declaration == null ? null : new Declaration(null, declaration.getInvariant()));
        }
        append(SmvPrinterUtils.getVarDeclareSection(declarations, exprPrinter));
    }

    @Override
    public void onModuleEnd(final Module module) {
    }

    @Override
    public void onProcessBegin(final ModuleProcess process) {
        // Every process is cast to HlddProcess, so only HLDD processes can be printed.
        final Node invariant = ((HlddProcess) process).getInvariant();
        // A process without an invariant prints no INVAR block.
        if (invariant != null) {
            appendLine(SmvReservedWords.INVAR.toString());
            appendLine(String.format("%s%s;", INDENT, getExprDescription(invariant)));
            appendLine();
        }
    }

    @Override
    public void onProcessEnd(final ModuleProcess process) {
    }

    @Override
    public void onHlddBegin(final Hldd hldd) {
        final NodeVariable variable = hldd.getVariable();
        final String target = exprPrinter.toString(variable);
        final String left;
        final Node defaultValue;
        // A registered HLDD sets the next state, and its default keeps the variable unchanged, so
        // next(v) = v in every state no HLDD branch covers.
        if (!hldd.isImmediate()) {
            appendLine(SmvReservedWords.ASSIGNMENT.toString());
            left = String.format("%s(%s)", SmvReservedWords.NEXT, target);
            defaultValue = variable;
        } else {
            // A declared variable is assigned; an undeclared one (a guard) is defined.
            appendLine(currentModule.declares(variable.getName())
                    ? SmvReservedWords.ASSIGNMENT.toString() : SmvReservedWords.DEFINE.toString());
            left = target;
            // A version not assigned on a path has the value of its original variable.
            final NodeVariable original = GaddHlddUtils.getOriginalVariable(variable);
            // An undeclared variable that is not a version takes the value of the root's last path
            // as its default.
            defaultValue = original != null ? original : getLastValue(hldd.getRootNode());
        }
        final HlddNode root = hldd.getRootNode();
        // A terminal root prints as a plain assignment without a case block.
        if (root.isTerminal()) {
            appendLine(String.format("%s%s := %s;", INDENT, left,
                    getExprDescription(((HlddTerminalNode) root).getValue())));
        } else {
            appendLine(String.format("%s%s :=", INDENT, left));
            // The top-level case starts at depth 2, one step deeper than the assignment line.
            appendLine(String.format("%s;", getCase((HlddConditionNode) root, defaultValue, 2)));
        }
        appendLine();
    }

    @Override
    public void onHlddEnd(final Hldd hldd) {
    }

    /**
     * @return the case expression of a condition node; a default branch is added when no edge is
     * the default one, as SMV needs a branch for every state.
     */
    private String getCase(final HlddConditionNode node, final Node defaultValue, final int depth) {
        final String indent = SmvPrinterUtils.getWhitespace(depth);
        final StringBuilder builder = new StringBuilder();
        builder.append(indent).append(SmvReservedWords.CASE_BEGIN).append('\n');
        // hasDefault becomes true as soon as any edge is the default one and stays true for the
        // rest of the loop.
        boolean hasDefault = false;
        for (final HlddNode child : node.getChildren()) {
            final HlddEdge edge = (HlddEdge) child;
            hasDefault |= edge.isDefault();
            builder.append(indent).append(INDENT).append(getGuard(node, edge)).append(" :");
            final HlddNode next = edge.getChild();
            if (next.isTerminal()) {
                builder.append(' ').append(getExprDescription(((HlddTerminalNode) next).getValue()));
            } else {
                // A nested case is indented two more levels and gets the same default value, so
                // every inner case also covers all states.
                builder.append('\n').append(getCase((HlddConditionNode) next, defaultValue, depth + 2));
            }
            builder.append(";\n");
        }
        // For example, with edges only for s = 1 and s = 2, a final TRUE branch returns the
        // default value for every other value of s.
        if (!hasDefault) {
            builder.append(String.format("%s%s%s : %s;%n", indent, INDENT, SmvReservedWords.TRUE,
                    getExprDescription(defaultValue)));
        }
        return builder.append(indent).append(SmvReservedWords.CASE_END).toString();
    }

    private String getGuard(final HlddConditionNode node, final HlddEdge edge) {
        // A default edge, or one with no expressions, matches every state.
        if (edge.isDefault() || edge.getExpressions().isEmpty()) {
            return SmvReservedWords.TRUE.toString();
        }
        final List<Node> conditions = new ArrayList<>();
        for (final Node expression : edge.getExpressions()) {
            // With a condition, each edge value is compared with it, so condition s and values 1
            // and 2 give s = 1 or s = 2; without one, each expression is itself a guard.
            conditions.add(node.hasCondition() ? Nodes.eq(node.getCondition(), expression) : expression);
        }
        // A single guard is printed as it is, without an enclosing or.
        return getExprDescription(conditions.size() == 1 ? conditions.get(0) : Nodes.or(conditions));
    }

    /**
     * Follows the last child at each level until it reaches a terminal and returns that terminal's
     * value.
     */
    private static Node getLastValue(final HlddNode node) {
        if (node.isTerminal()) {
            return ((HlddTerminalNode) node).getValue();
        }
        final List<HlddNode> children = node.getChildren();
        return getLastValue(children.get(children.size() - 1));
    }
}
