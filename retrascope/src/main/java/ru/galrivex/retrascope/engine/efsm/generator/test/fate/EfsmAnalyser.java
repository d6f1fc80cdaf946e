package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.util.EdgeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * Finds which transitions define the registers other transitions' guards read, and which
 * registers are counters.
 */
final class EfsmAnalyser {
    private final Efsm efsm;

    EfsmAnalyser(final Efsm efsm) {
        this.efsm = efsm;
    }

    /**
     * @return a graph with an edge from t1 to t2 for each register t2's guard reads and t1 defines
     * last on some path into t2.
     */
    DirectedSparseGraph<EfsmTransition, VariableDependency> getControlDependencyGraph() {
        // Every transition becomes a vertex first, so a transition with no register dependencies
        // still appears in the graph.
        final DirectedSparseGraph<EfsmTransition, VariableDependency> graph = new DirectedSparseGraph<>();
        for (final EfsmTransition transition : efsm.getTransitions()) {
            graph.addVertex(transition);
        }
        for (final EfsmTransition transition : efsm.getTransitions()) {
            for (final NodeVariable variable : transition.getGuardUses()) {
                // Only inner variables create edges. A guard that reads only inputs leaves its
                // transition with no in-edges.
                if (efsm.containsInnerVariable(variable.getName())) {
                    for (final EfsmTransition definer : findDefinitions(efsm, transition, variable.getName())) {
                        // Each edge gets its own VariableDependency. A guard reading one register
                        // can therefore gain several in-edges, one per nearest definer.
                        graph.addEdge(new VariableDependency(variable), definer, transition, EdgeType.DIRECTED);
                    }
                }
            }
        }
        return graph;
    }

    /**
     * The nearest transitions that define the named variable on the backward paths from the
     * transition (which is never its own definer), each once, in breadth-first order.
     */
    static List<EfsmTransition> findDefinitions(final Efsm efsm, final EfsmTransition transition,
            final String name) {
        // Seeding visited with the transition keeps it out of the results even when a cycle leads
        // back to it. It also stops the walk from expanding it twice.
        final Set<EfsmTransition> visited = new HashSet<>(Collections.singleton(transition));
        final LinkedList<EfsmTransition> queue = new LinkedList<>(visited);
        final List<EfsmTransition> definitions = new ArrayList<>();

        while (!queue.isEmpty()) {
            // The walk runs backwards: the predecessors of a transition are the transitions
            // entering its source state.
            for (final EfsmTransition previous : efsm.getIncoming(queue.poll().getSourceState())) {
                if (visited.add(previous)) {
                    // A definer ends the walk along its branch, so it hides any definitions
                    // further back. Example: on a chain t1, t2, t3 where t1 and t2 both define r,
                    // searching from t3 yields only t2.
                    if (defines(previous, name)) {
                        definitions.add(previous);
                    } else {
                        queue.add(previous);
                    }
                }
            }
        }
        return definitions;
    }

    private static boolean defines(final EfsmTransition transition, final String name) {
        for (final NodeVariable defined : transition.getDefines()) {
            if (defined.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return for each counter (a register a transition sets from its own value, on a cycle), the
     * loops that update it: one per such transition, made of that transition alone.
     */
    Map<NodeVariable, Set<List<EfsmTransition>>> getCounters() {
        // The linked collections keep the order of getTransitions(), for both the counters and
        // their loops.
        final Map<NodeVariable, Set<List<EfsmTransition>>> counters = new LinkedHashMap<>();
        for (final EfsmTransition transition : efsm.getTransitions()) {
            // A transition without an action assigns nothing, so it cannot update a counter.
            if (transition.getAction() == null) {
                continue;
            }
            for (final Map.Entry<String, Node> entry
                    : transition.getAction().getResultingSubstitutions().entrySet()) {
                // The assigned register counts only if its own name appears in the expression
                // assigned to it, as in r := r + 1.
                final NodeVariable counter = findVariable(entry.getValue(), entry.getKey());
                if (counter != null && efsm.containsInnerVariable(counter.getName()) && onCycle(transition)) {
                    counters.computeIfAbsent(counter, c -> new LinkedHashSet<>())
                        .add(Collections.singletonList(transition));
                }
            }
        }
        return counters;
    }

    private static NodeVariable findVariable(final Node expression, final String name) {
        for (final NodeVariable variable : ExprUtils.getVariables(expression)) {
            if (variable.getName().equals(name)) {
                return variable;
            }
        }
        return null;
    }

    private boolean onCycle(final EfsmTransition transition) {
        // A self-loop is a cycle at once. Otherwise an empty path back from the destination to the
        // source is taken to mean no cycle.
        return transition.getDestinationState().equals(transition.getSourceState())
            || !efsm.getShortestPath(transition.getDestinationState(), transition.getSourceState(),
                Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT).isEmpty();
    }
}
