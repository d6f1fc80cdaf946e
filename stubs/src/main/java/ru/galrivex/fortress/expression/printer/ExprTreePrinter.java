// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression.printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;

/** Prints expressions with infix operators where there is one, e.g. ((x + 1) == y). */
public class ExprTreePrinter {
    private static final Map<String, String> INFIX = Map.ofEntries(Map.entry("EQ", "=="), Map.entry("NOTEQ", "!="),
            Map.entry("AND", "&&"), Map.entry("OR", "||"), Map.entry("IMPL", "=>"), Map.entry("ADD", "+"),
            Map.entry("SUB", "-"), Map.entry("MUL", "*"), Map.entry("DIV", "/"), Map.entry("MOD", "%"),
            Map.entry("GREATER", ">"), Map.entry("GREATEREQ", ">="), Map.entry("LESS", "<"), Map.entry("LESSEQ", "<="),
            Map.entry("BVOR", "|"));

    public String toString(Node node) {
        if (!(node instanceof NodeOperation)) {
            return String.valueOf(node);
        }
        final NodeOperation operation = (NodeOperation) node;
        final String name = operation.getOperationId().name();
        final String symbol = INFIX.get(name);
        final List<String> operands = new ArrayList<>();
        for (final Node operand : operation.getOperands()) {
            operands.add(toString(operand));
        }
        return symbol != null && operands.size() > 1 ? "(" + String.join(" " + symbol + " ", operands) + ")"
                : name.toLowerCase() + "(" + String.join(", ", operands) + ")";
    }
}
