/*
 * Builds pieces of SMV model text: module headers and instantiations, VAR blocks with optional
 * INVAR and init assignments, clock toggling and input-hold TRANS constraints. Identifiers pass
 * through getName, which turns separator characters into underscores and adds a suffix to names
 * that clash with the reserved word list. Invariants and initial values first go through
 * makeSubstitutions. That method runs a fixed chain of tree rewrites that turn power, repeat and
 * bit-reduction operators into shifts, concatenations, comparisons, sums and products, then
 * reduces the result. The class holds no state, and the caller supplies the SmvExprPrinter that
 * renders types, constants and nodes.
 */
package ru.galrivex.retrascope.engine.hldd.printer.smv.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.types.datamap.DataMap;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.transformer.NodeTransformer;
import ru.galrivex.fortress.transformer.Reducer;
import ru.galrivex.fortress.transformer.TransformerRule;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddUtils;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.DeclarationUtils;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.util.TransformerUtils;

public final class SmvPrinterUtils {

    /**
     * Ends a declaration, INVAR or init statement and leaves a blank line after it, so consecutive
     * variable blocks are visually separated.
     */
    private static final String ENDLINE = ";\n\n";
    private static final String INDENT = "  ";

    private SmvPrinterUtils() {}

    public static String getModuleDeclaration(String name, Collection<NodeVariable> inputs) {
        StringBuilder result = new StringBuilder();

        result.append(String.format("%s %s", SmvReservedWords.MODULE.toString(), name));
        // With an empty input collection the header is the bare "MODULE name" with no parentheses.
        if (!inputs.isEmpty()) {
            result.append(String.format("(%s)", getModuleParametersDescription(inputs)));
        }
        result.append('\n');

        return result.toString();
    }

    public static String getModuleDeclaration(String name) {
        return getModuleDeclaration(name, new ArrayList<>());
    }

    public static String getModuleInstantiation(String instanceName,
                                                String moduleName,
                                                Collection<NodeVariable> parameters) {
        // Emits a VAR keyword line, then "instance : module(args);". The argument list is filtered
        // the same way as the module header, so the arguments line up with the declared
        // parameters.
        return String.format("%s%n%s : %s(%s);%n",
                SmvReservedWords.VARIABLE.toString(),
                instanceName, moduleName,
                getModuleParametersDescription(parameters));
    }

    public static String getProcessInstantiation(Collection<ModuleProcess> processes,
                                                 Collection<NodeVariable> inputVariables) {
        StringBuilder builder = new StringBuilder();

        for (ModuleProcess process: processes) {
            String processName = getName(process.getName());
            // The instance is indented and named "m_" plus the sanitized process name; for
            // example, process "p.1" gives "  m_p_1". Every process gets its own VAR block and
            // receives the same input variables as arguments.
            String instanceName = SmvPrinterUtils.INDENT + "m_" + processName;

            builder.append(getModuleInstantiation(instanceName, processName, inputVariables));
        }

        return builder.toString();
    }

    private static String getModuleParametersDescription(Collection<NodeVariable> parameters) {
        StringBuilder result = new StringBuilder();
        ArrayList<NodeVariable> variables = new ArrayList<>(parameters);

        for (int j = 0; j < variables.size(); j++) {
            // Variables whose user data is a NodeOperation are skipped here and also in
            // getVarsDescription, so such variables are neither declared nor passed as parameters.
            if (!(variables.get(j).getUserData() instanceof NodeOperation)) {
                // The separator is added only before the second and later kept names, so skipped
                // variables leave no empty slots between commas.
                if (result.length() != 0) {
                    result.append(", ");
                }
                result.append(getName(variables.get(j)));
            }
        }

        return result.toString();
    }

    public static String getName(NodeVariable variable) {
        return getName(variable.getName());
    }

    public static String getName(String name) {
        String formattedName = getFormattedName(name);
        List<String> reservedWords = Arrays.asList(SmvReservedWords.RESERVED_WORDS);

        // The lookup is case-sensitive on the already formatted name: "next" becomes
        // "next_SUBSTITUTED" while "Next" is left as is.
        if (reservedWords.contains(formattedName)) {
            return formattedName + "_SUBSTITUTED";
        }
        return formattedName;
    }

    public static String getVarDeclareSection(Map<NodeVariable, Declaration> variables, SmvExprPrinter printer) {
        return getVarsDescription(variables, SmvReservedWords.VARIABLE.toString(), printer);
    }

    private static String getVariableDeclaration(NodeVariable variable,
                                                 Declaration declaration,
                                                 SmvExprPrinter printer,
                                                 String keyword) {
        StringBuilder result = new StringBuilder();
        String varName = getName(variable);

        // Each variable gets its own keyword line, so a section is a run of one-variable blocks:
        // keyword, "name : type;", then the optional INVAR and ASSIGN parts.
        result.append(String.format("%s%n", keyword));
        result.append(String.format("%s%s : %s%s", SmvPrinterUtils.INDENT,
                varName, printer.getType(variable), ENDLINE));
        result.append(getInvar(variable, declaration, printer));
        result.append(getInit(variable, declaration, varName, printer));

        return result.toString();
    }

    private static String getInvar(NodeVariable variable, Declaration declaration, SmvExprPrinter printer) {
        StringBuilder result = new StringBuilder();

        // A null declaration, or one with no invariant, contributes an empty string.
        if (declaration != null && declaration.containsInvariant()) {
            result.append(String.format("%s%n", SmvReservedWords.INVAR.toString()));

            // The invariant is rewritten with standardization on, the same way initial values are,
            // before it is printed.
            Node invariant = makeSubstitutions(DeclarationUtils.getInvariant(declaration,
                    variable), true);
            String exprDescription = SmvExprPrinter.replaceLogicValues(printer.toString(invariant));

            result.append(String.format("%s%s%s", SmvPrinterUtils.INDENT, exprDescription, ENDLINE));
        }

        return result.toString();
    }

    private static String getInit(NodeVariable variable, Declaration declaration, String varName, SmvExprPrinter printer) {
        StringBuilder result = new StringBuilder();

        // Init is emitted only when there is an initial value and
        // GaddHlddUtils.getOriginalVariable returns null for this variable; otherwise the result
        // is empty.
        if (declaration != null && declaration.containsInitialValue()
                && GaddHlddUtils.getOriginalVariable(variable) == null) {
            Node initialValue = makeSubstitutions(declaration.getInitialValue(), true);

            // For a map-typed variable only a literal map value is printed: each key/value entry
            // becomes its own "init(select(var, key)) := value;" under one ASSIGN. Any other map
            // initial value yields nothing.
            if (variable.isType(DataTypeId.MAP)) {
                if (initialValue.isType(DataTypeId.MAP) && initialValue.getKind() == Node.Kind.VALUE) {
                    DataMap map = ((NodeValue)initialValue).getMap();

                    result.append(SmvReservedWords.ASSIGNMENT.toString()).append('\n');
                    for (Map.Entry<Data, Data> dataEntry : map.entrySet()) {
                        Node index = new NodeValue(dataEntry.getKey());
                        Node value = new NodeValue(dataEntry.getValue());
                        Node element = new NodeOperation(StandardOperation.SELECT, variable, index);

                        result.append(String.format("%s%s(%s) := %s%s", SmvPrinterUtils.INDENT,
                                SmvReservedWords.INIT.toString(),
                                printer.toString(element),
                                printer.toString(value), ENDLINE));
                    }
                }
            } else {
                // A scalar variable gets a single ASSIGN block holding "init(name) := value;".
                result.append(SmvReservedWords.ASSIGNMENT.toString()).append('\n');
                result.append(String.format("%s%s(%s) := %s%s", SmvPrinterUtils.INDENT,
                        SmvReservedWords.INIT.toString(), varName,
                        printer.toString(initialValue), ENDLINE));
            }
        }

        return result.toString();
    }

    private static String getVarsDescription(Map<NodeVariable, Declaration> variables, String keyword, SmvExprPrinter printer) {
        StringBuilder result = new StringBuilder();
        // The section starts with a newline, so it never runs onto the preceding text.
        result.append('\n');

        List<Map.Entry<NodeVariable,Declaration>> entries = new ArrayList<>(variables.entrySet());
        // The entries are sorted with GaddHlddUtils.compareVariablesByName, so the declaration
        // order comes from that comparator rather than from the map's iteration order.
        entries.sort((o1, o2) -> GaddHlddUtils.compareVariablesByName(o1.getKey(), o2.getKey()));

        for (Map.Entry<NodeVariable, Declaration> entry : entries) {
            if (!(entry.getKey().getUserData() instanceof NodeOperation)) {
                result.append(getVariableDeclaration(entry.getKey(), entry.getValue(), printer, keyword));
            }
        }

        return result.toString();
    }

    /**
     * Returns level copies of the two-space indent; level 3 gives six spaces, and zero or a
     * negative level gives an empty string.
     */
    public static String getWhitespace(int level) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < level; i++) {
            builder.append(SmvPrinterUtils.INDENT);
        }

        return builder.toString();
    }

    private static Node substitutePower(Node node) {
        NodeTransformer transformer = new NodeTransformer();
        TransformerRule powerRule = new TransformerRule() {
            @Override
            public boolean isApplicable(Node node) {
                return ExprUtils.isOperation(node, StandardOperation.POWER);
            }

            @Override
            public Node apply(Node node) {
                // Each POWER node becomes 1 shifted left by its second operand; for example,
                // power(2, 3) becomes bvashl(1, 3), which is 8. The first operand does not appear
                // in the replacement.
                return Nodes.bvashl(NodeValue.newInteger(1), ((NodeOperation)node).getOperand(1));
            }
        };
        transformer.addRule(StandardOperation.POWER, powerRule);
        transformer.walk(node);
        // The walk starts from a single root, so the first element of the result is the rewritten
        // tree.
        return transformer.getResult().iterator().next();
    }

    private static Node substituteBvrepeat(Node node) {
        NodeTransformer transformer = new NodeTransformer();
        TransformerRule bvrepeatRule = new TransformerRule() {
            @Override
            public boolean isApplicable(Node node) {
                return ExprUtils.isOperation(node, StandardOperation.BVREPEAT);
            }

            @Override
            public Node apply(Node node) {
                NodeOperation operation = (NodeOperation)node;
                Node pattern = operation.getOperand(1);
                Node result = pattern;

                // With a literal count n, the pattern is concatenated to itself n - 1 times. For n
                // = 3 the loop runs twice: bvconcat(p, p), then bvconcat(p, bvconcat(p, p)). A
                // non-literal count, or n of 1 or less, returns the pattern unchanged.
                if (operation.getOperand(0).getKind() == Node.Kind.VALUE) {
                    NodeValue repeats = (NodeValue)TransformerUtils.toInt(operation.getOperand(0));
                    assert repeats != null;

                    for (int i = 0; i < repeats.getInteger().intValue() - 1; i++) {
                        result = Nodes.bvconcat(pattern, result);
                    }
                }

                return result;
            }
        };
        transformer.addRule(StandardOperation.BVREPEAT, bvrepeatRule);
        transformer.walk(node);
        return transformer.getResult().iterator().next();
    }

    private static Node substituteNor(Node node) {
        NodeTransformer transformer = new NodeTransformer();
        TransformerRule norRule = new TransformerRule() {
            @Override
            public boolean isApplicable(Node node) {
                return ExprUtils.isOperation(node, StandardOperation.BVNORR, StandardOperation.BVNOR);
            }

            @Override
            public Node apply(Node node) {
                NodeOperation nor = (NodeOperation)node;
                List<Node> operands = nor.getOperands();
                // isApplicable admits only BVNORR and BVNOR, so the null branch is not reached
                // through this rule. The replacement is bvnot of the matching OR, for example
                // bvnor(a, b) becomes bvnot(bvor(a, b)).
                StandardOperation op = ExprUtils.isOperation(node, StandardOperation.BVNORR)
                    ? StandardOperation.BVORR
                    :
                    ExprUtils.isOperation(node, StandardOperation.BVNOR)
                        ? StandardOperation.BVOR
                        :
                        null;

                NodeOperation or = new NodeOperation(op, operands);
                return Nodes.bvnot(or);
            }
        };
        // The same rule object is registered under both operation ids so that both are rewritten
        // in a single walk.
        transformer.addRule(StandardOperation.BVNORR, norRule);
        transformer.addRule(StandardOperation.BVNOR, norRule);
        transformer.walk(node);
        return transformer.getResult().iterator().next();
    }

    private static Node substituteBvorr(Node node) {
        NodeTransformer transformer = new NodeTransformer();
        TransformerRule bvorrRule = new TransformerRule() {
            @Override
            public boolean isApplicable(Node node) {
                return ExprUtils.isOperation(node, StandardOperation.BVORR);
            }

            @Override
            public Node apply(Node node) {
                NodeOperation bvorr = (NodeOperation)node;
                Node operand = bvorr.getOperand(0);
                // The zero constant takes the operand's width so the comparison is between
                // equal-sized words. bvorr(a) becomes bool2bv(a > 0); for example, 4-bit a =
                // 0b0100 gives 4 > 0, which is 1.
                Node zero = new NodeValue(Data.newBitVector(0, operand.getDataType().getSize()));

                return Nodes.bool2bv(Nodes.greater(operand, zero));
            }
        };
        transformer.addRule(StandardOperation.BVORR, bvorrRule);
        transformer.walk(node);
        return transformer.getResult().iterator().next();
    }

    /*
        bvxorr(a) == bool2bv(mod(add(bvextract(0, a), ..., bvextract(size - 1, a)), 2) == 1)
        bvxnorr(a) == bool2bv(mod(add(bvextract(0, a), ..., bvextract(size - 1, a)), 2) == 0)
    */
    private static Node substituteBvxorr(Node node) {
        NodeTransformer transformer = new NodeTransformer();
        TransformerRule bvxorrRule = new TransformerRule() {
            @Override
            public boolean isApplicable(Node node) {
                return ExprUtils.isOperation(node, StandardOperation.BVXORR, StandardOperation.BVXNORR);
            }

            @Override
            public Node apply(Node node) {
                NodeOperation operation = (NodeOperation)node;
                Node operand = operation.getOperand(0);
                Enum operationId = operation.getOperationId();
                // Each bit is zero-extended by 31 to 32 bits, so the sum of the bits cannot wrap
                // before the mod 2 test. The constants 2, 1 and 0 are 32-bit to match that width.
                int size = operand.getDataType().getSize();
                List<Node> bits = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    bits.add(Nodes.bvzeroext(31, Nodes.bvextract(i, operand)));
                }

                // Example: a = 0b1011 has bit sum 3, and 3 mod 2 = 1, so bvxorr gives 1 and
                // bvxnorr gives 0.
                NodeOperation sumBits = Nodes.add(bits);
                NodeOperation mod = Nodes.mod(sumBits, NodeValue.newBitVector(2, 32));
                NodeOperation odd = Nodes.eq(mod, NodeValue.newBitVector(1, 32));
                NodeOperation even = Nodes.eq(mod, NodeValue.newBitVector(0, 32));

                if (operationId == StandardOperation.BVXORR) {
                    return Nodes.bool2bv(odd);
                } else if (operationId == StandardOperation.BVXNORR) {
                    return  Nodes.bool2bv(even);
                }

                // isApplicable admits only BVXORR and BVXNORR, so this return is not reached
                // through this rule.
                return null;
            }
        };
        transformer.addRule(StandardOperation.BVXORR, bvxorrRule);
        transformer.addRule(StandardOperation.BVXNORR, bvxorrRule);
        transformer.walk(node);
        return transformer.getResult().iterator().next();
    }

    /*
        bvandr(a) = mul(bvextract(0, a), ..., bvextract(size - 1, a))
        bvnandr(a) = not(mul(bvextract(0, a), ..., bvextract(size - 1, a)))
    */
    private static Node substituteBvandr(Node node) {
        NodeTransformer transformer = new NodeTransformer();
        TransformerRule rule = new TransformerRule() {
            @Override
            public boolean isApplicable(Node node) {
                return ExprUtils.isOperation(node, StandardOperation.BVANDR, StandardOperation.BVNANDR);
            }

            @Override
            public Node apply(Node node) {
                Node operand = ((NodeOperation)node).getOperand(0);
                Enum operationId = ((NodeOperation)node).getOperationId();
                int size = operand.getDataType().getSize();
                List<Node> bits = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    bits.add(Nodes.bvextract(i, operand));
                }

                // Each extract is one bit, so the product is 1 only when every bit is 1. For
                // example, 0b111 gives 1*1*1 = 1, while 0b101 gives 0. For BVNANDR the product is
                // wrapped in not.
                Node mul = Nodes.mul(bits);

                if (operationId == StandardOperation.BVANDR) {
                    return mul;
                } else if (operationId == StandardOperation.BVNANDR) {
                    return Nodes.not(mul);
                }

                return null;
            }
        };
        transformer.addRule(StandardOperation.BVANDR, rule);
        transformer.addRule(StandardOperation.BVNANDR, rule);
        transformer.walk(node);
        return transformer.getResult().iterator().next();
    }

    /**
     * The steps run in a fixed order. substituteNor must come before substituteBvorr because it
     * creates the BVORR nodes that the next step rewrites. Reducer.reduce then runs over the fully
     * expanded tree. Pass standardize as false to skip TransformerUtils.standardize.
     */
    public static Node makeSubstitutions(Node node, boolean standardize) {
        Node subNode = (standardize) ? TransformerUtils.standardize(node) : node;
        subNode = substitutePower(subNode);
        subNode = MapUtils.substituteMaps(subNode);
        subNode = substituteBvrepeat(subNode);
        subNode = substituteNor(subNode);
        subNode = substituteBvorr(subNode);
        subNode = substituteBvxorr(subNode);
        subNode = substituteBvandr(subNode);

        return Reducer.reduce(subNode);
    }

    /**
     * Returns the SMV conversion function to wrap around a value: boolean to bit vector gives
     * word1, bit vector to boolean gives bool, and boolean or bit vector to integer gives toint.
     * Any other pair gives an empty string. The three tests need different target types, so at
     * most one of them matches.
     */
    public static String getTypeConversionPrefix(DataTypeId sourceType, DataTypeId targetType) {
        String result = "";

        if (targetType == DataTypeId.BIT_VECTOR && sourceType == DataTypeId.LOGIC_BOOLEAN) {
            result = SmvReservedWords.TOBIT.toString();
        }

        if (targetType == DataTypeId.LOGIC_BOOLEAN && sourceType == DataTypeId.BIT_VECTOR) {
            result = SmvReservedWords.TOBOOL.toString();
        }

        if (targetType == DataTypeId.LOGIC_INTEGER
                && (sourceType == DataTypeId.LOGIC_BOOLEAN || sourceType == DataTypeId.BIT_VECTOR)) {
            result = SmvReservedWords.TOINT.toString();
        }

        return result;
    }

    public static String getClockAssignment(NodeVariable clock,
                                            Collection<NodeVariable> phaseVars,
                                            SmvExprPrinter printer) {
        StringBuilder result = new StringBuilder();
        String clockName = getName(clock);

        // With no phase variables the clock toggles on every step, next(c) := !c, and starts at
        // the all-zero word of its own width. These are written as two separate ASSIGN blocks.
        if (phaseVars.isEmpty()) {
            result.append(SmvReservedWords.ASSIGNMENT.toString()).append('\n')
                .append(String.format("%s%s(%s) := !%s;%n",
                    SmvPrinterUtils.INDENT, SmvReservedWords.NEXT.toString(), clockName, clockName));
            result.append(SmvReservedWords.ASSIGNMENT.toString()).append('\n')
                .append(String.format("%s%s(%s) := %s;%n",
                    SmvPrinterUtils.INDENT, SmvReservedWords.INIT.toString(), clockName,
                    printer.getConstant(Data.newBitVector(0, clock.getDataType().getSize()))));
        } else {
            // With phase variables, next(clock) is a case expression: the clock toggles only when
            // every phase variable is zero, and otherwise keeps its value.
            result.append(SmvReservedWords.ASSIGNMENT.toString()).append('\n')
                .append(String.format("%s%s(%s) :=%n",
                    SmvPrinterUtils.INDENT, SmvReservedWords.NEXT.toString(), clockName))
                .append(String.format("%s%s%n",
                    SmvPrinterUtils.INDENT + SmvPrinterUtils.INDENT,
                    SmvReservedWords.CASE_BEGIN.toString()));

            // A single phase variable is printed directly as a literal comparison; "0d<size>_0" is
            // the SMV zero word of that width. The name is sanitized as in the VAR section.
            if (phaseVars.size() == 1) {
                NodeVariable phaseVar = phaseVars.iterator().next();
                String phaseName = getName(phaseVar);
                int size = phaseVar.getDataType().getSize();

                // Example: phase "ph" of width 3 and clock "clk" give "      (ph = 0d3_0) :
                // !clk;".
                result.append(String.format("%s%d_0) : !%s;%n",
                        SmvPrinterUtils.INDENT + SmvPrinterUtils.INDENT + SmvPrinterUtils.INDENT + "(" + phaseName + " = 0d", size, clockName));
            } else {
                ArrayList<Node> conditions = new ArrayList<>();

                for (NodeVariable phaseVar : phaseVars) {
                    int size = phaseVar.getDataType().getSize();
                    conditions.add(Nodes.eq(phaseVar, new NodeValue(Data.newBitVector(0, size))));
                }

                // With several phase variables the condition is the conjunction of "phase = zero"
                // terms, each at its own width, rendered by the printer.
                Node conjunction = ExprUtils.getConjunction(conditions.toArray(new Node[0]));

                result.append(String.format("%s%s : !%s;%n",
                        SmvPrinterUtils.INDENT + SmvPrinterUtils.INDENT + SmvPrinterUtils.INDENT,
                        printer.toString(conjunction), clockName));
            }

            // The TRUE branch is the fallback that holds the clock's current value, and the case
            // block is closed with "esac;".
            result.append(String.format("%s%s : %s;%n",
                        SmvPrinterUtils.INDENT + SmvPrinterUtils.INDENT + SmvPrinterUtils.INDENT,
                        SmvReservedWords.TRUE.toString(), clockName))
                  .append(String.format("%s%s;%n",
                        SmvPrinterUtils.INDENT + SmvPrinterUtils.INDENT,
                        SmvReservedWords.CASE_END.toString()));
        }

        return result.toString();
    }

    private static String getFormattedName(String name) {
        // Every whitespace character and each of . , ( ) { } : = - [ ] @ becomes an underscore,
        // then any run of underscores collapses to one. For example, "a.b[0]" becomes "a_b_0_",
        // and "x - y" passes through "x___y" to "x_y". Underscores already in the name are
        // collapsed too.
        String result = name.replaceAll("[\\s.,(){}:=\\-\\[\\]@]", "_");
        result = result.replaceAll("_+", "_");

        return result;
    }

    public static List<NodeVariable> getRegs(ru.galrivex.retrascope.model.basis.Module module) {
        // removeAll is applied to the list returned by module.getVariables, and that same list,
        // with inputs and outputs removed, is the result.
        List<NodeVariable> result = module.getVariables();

        result.removeAll(module.getInputs());
        result.removeAll(module.getOutputs());

        return result;
    }

    public static String getInputConstraints(Collection<NodeVariable> inputs, NodeVariable clock) {
        StringBuilder result = new StringBuilder();
        String clockName = getName(clock.getName());

        // Each input gets two TRANS constraints: while the clock stays at 1, or stays at 0, across
        // a step, the input must keep its value. The input may change only on steps where the
        // clock changes. For example, clk = 1 with next(clk) = 1 forces next(in) = in, while clk =
        // 1 with next(clk) = 0 leaves it free.
        for (NodeVariable variable : inputs) {
            String inputName = getName(variable);

            // The literals 0d1_1 and 0d1_0 are one-bit words, so the clock is compared as a 1-bit
            // word here.
            result.append(SmvReservedWords.TRANSITION.toString()).append('\n')
                .append(String.format("%s(%s = 0d1_1 & %s(%s) != 0d1_0) -> (%s(%s) = %s)%n",
                        SmvPrinterUtils.INDENT,
                        clockName,
                        SmvReservedWords.NEXT.toString(), clockName,
                        SmvReservedWords.NEXT.toString(), inputName, inputName));
            result.append(SmvReservedWords.TRANSITION.toString()).append('\n')
                .append(String.format("%s(%s = 0d1_0 & %s(%s) != 0d1_1) -> (%s(%s) = %s)%n",
                        SmvPrinterUtils.INDENT,
                        clockName,
                        SmvReservedWords.NEXT.toString(), clockName,
                        SmvReservedWords.NEXT.toString(), inputName, inputName));
            result.append('\n');
        }

        return result.toString();
    }
}
