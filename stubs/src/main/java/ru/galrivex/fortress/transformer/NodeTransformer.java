// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.transformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;

/**
 * Rewrites trees bottom-up: a node whose operation id (or kind) has a rule is replaced by the
 * first applicable rule's result, which is not rewritten again.
 */
public class NodeTransformer {
    private final Map<Enum<?>, List<TransformerRule>> rules = new HashMap<>();
    private final List<Node> result = new ArrayList<>();

    public void addRule(Enum<?> key, TransformerRule rule) {
        rules.computeIfAbsent(key, k -> new ArrayList<>()).add(rule);
    }

    public void walk(Node root) {
        result.add(root == null ? null : transform(root));
    }

    public List<Node> getResult() {
        return result;
    }

    private Node transform(Node node) {
        Node current = node;
        TransformerRule rule = null;
        if (node instanceof NodeOperation) {
            current = ((NodeOperation) node).mapOperands(this::transform);
            rule = findRule(((NodeOperation) node).getOperationId(), current);
        }
        if (rule == null) {
            rule = findRule(current.getKind(), current);
        }
        return rule == null ? current : rule.apply(current);
    }

    private TransformerRule findRule(Enum<?> key, Node node) {
        for (final TransformerRule rule : rules.getOrDefault(key, Collections.emptyList())) {
            if (rule.isApplicable(node)) {
                return rule;
            }
        }
        return null;
    }
}
