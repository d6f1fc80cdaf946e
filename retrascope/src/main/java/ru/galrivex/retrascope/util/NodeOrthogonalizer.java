package ru.galrivex.retrascope.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.Nodes;

public final class NodeOrthogonalizer {
    private NodeOrthogonalizer() {}

    /**
     * Splits the groups (each one a conjunction of predicates) into pairwise disjoint, satisfiable
     * predicates that cover the same values. Disjoint groups come back as they are; overlapping
     * ones are cut into their common part and the rests.
     */
    public static List<Node> orthogonalizeNodes(final Collection<Collection<Node>> groups) {
        List<Node> result = new ArrayList<>();
        for (final Collection<Node> group : groups) {
            final Node predicate = ExprUtils.getConjunction(group.toArray(new Node[0]));
            final List<Node> next = new ArrayList<>();
            // rest starts as the whole new predicate and drops every part it overlaps. It ends as
            // the new region that no part covers yet.
            Node rest = predicate;
            for (final Node part : result) {
                final Node inside = Nodes.and(part, predicate);
                // A part disjoint from the new predicate is kept whole.
                if (!SolverUtils.isSat(inside)) {
                    next.add(part);
                    continue;
                }
                final Node outside = Nodes.and(part, Nodes.not(predicate));
                // Split only when the part lies partly outside the predicate. A part fully inside
                // stays as it is. With groups {x<5} and {x>2}, this gives x<5∧x>2, x<5∧¬(x>2), and
                // then rest x>2∧¬(x<5).
                if (SolverUtils.isSat(outside)) {
                    next.add(inside);
                    next.add(outside);
                } else {
                    next.add(part);
                }
                rest = Nodes.and(rest, Nodes.not(part));
            }
            // An unsatisfiable rest is dropped, so every result stays satisfiable.
            if (SolverUtils.isSat(rest)) {
                next.add(rest);
            }
            result = next;
        }
        return result;
    }
}
