// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression.printer;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;

/** Prints expressions with infix operators where there is one, e.g. ((x + 1) == y). */
public class ExprTreePrinter {
    private static final List<String> INFIX = List.of("EQ==", "NOTEQ!=", "AND&&", "OR||", "IMPL=>", "ADD+", "SUB-",
            "MUL*", "DIV/", "MOD%", "GREATER>", "GREATEREQ>=", "LESS<", "LESSEQ<=", "BVAND&", "BVOR|", "BVXOR^");

    public String toString(Node node) {
        if (!(node instanceof NodeOperation)) {
            return String.valueOf(node);
        }
        final NodeOperation operation = (NodeOperation) node;
        final String name = operation.getOperationId().name();
        String symbol = null;
        for (final String infix : INFIX) {
            if (infix.startsWith(name) && !Character.isLetter(infix.charAt(name.length()))) {
                symbol = infix.substring(name.length());
            }
        }
        final List<String> operands = new ArrayList<>();
        for (final Node operand : operation.getOperands()) {
            operands.add(toString(operand));
        }
        return symbol != null && operands.size() > 1 ? "(" + String.join(" " + symbol + " ", operands) + ")"
                : name.toLowerCase() + "(" + String.join(", ", operands) + ")";
    }
}
