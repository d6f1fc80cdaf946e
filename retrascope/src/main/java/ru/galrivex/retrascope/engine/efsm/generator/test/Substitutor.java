package ru.galrivex.retrascope.engine.efsm.generator.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * Builds the condition under which a path of transitions can be taken. Inputs get a copy per
 * step, named {@code name#i} with the step i counted from 0 at the start of the path; the other
 * variables keep their names and stand for their values at the start of the path.
 */
public final class Substitutor {
    private static final String STEP_MARK = "#";

    private final Efsm efsm;

    public Substitutor(final Efsm efsm) {
        this.efsm = efsm;
    }

    /**
     * @return the conjunction of the path's guards, each over the values the earlier actions give.
     */
    public Node backtrack(final List<EfsmTransition> path) {
        // Maps each variable assigned by an earlier action to its value, written over the start
        // values and the earlier step inputs. It starts empty, so step 0 sees the start values.
        Map<String, Node> values = new HashMap<>();
        final List<Node> guards = new ArrayList<>();

        for (int step = 0; step < path.size(); step++) {
            final EfsmTransition transition = path.get(step);
            // The guard is substituted before this step's action is applied, so it sees the values
            // from before the transition.
            guards.add(substitute(transition.getGuardNode(), values, step));

            final Action action = transition.getAction();
            if (action != null) {
                // Every right side of one action is substituted with the values from before that
                // action, so the assignments act together. With x := y and y := x, the two swap
                // rather than both becoming y.
                final Map<String, Node> next = new HashMap<>(values);
                for (final Map.Entry<String, Node> entry : action.getResultingSubstitutions().entrySet()) {
                    next.put(entry.getKey(), substitute(entry.getValue(), values, step));
                }
                values = next;
            }
        }
        return Nodes.and(guards);
    }

    private Node substitute(final Node expression, final Map<String, Node> values, final int step) {
        final List<NodeBinding.BoundVariable> bindings = new ArrayList<>();
        for (final NodeVariable variable : ExprUtils.getVariables(expression)) {
            final String name = variable.getName();
            // An input always gets its per-step copy, even if an action assigned it. Any other
            // variable no earlier action assigned is left as it is and stands for its start value.
            if (efsm.containsInput(name)) {
                bindings.add(NodeBinding.bindVariable(variable,
                    new NodeVariable(name + STEP_MARK + step, variable.getDataType())));
            } else if (values.containsKey(name)) {
                bindings.add(NodeBinding.bindVariable(variable, values.get(name)));
            }
        }
        return bindings.isEmpty() ? expression
            : Transformer.substituteAllBindings(new NodeBinding(expression, bindings));
    }

    /**
     * @return the values of the step copies of inputs, by step and then by input name.
     */
    public static Map<Integer, Map<String, Data>> deannotateInputs(final Collection<Variable> variables) {
        final Map<Integer, Map<String, Data>> inputs = new LinkedHashMap<>();
        for (final Variable variable : variables) {
            // The last mark is used, so for a#b#2 the input name is a#b and the step is 2. Names
            // without a mark are skipped. A mark not followed by a number makes parseInt throw
            // NumberFormatException.
            final int mark = variable.getName().lastIndexOf(STEP_MARK);
            if (mark >= 0) {
                final int step = Integer.parseInt(variable.getName().substring(mark + 1));
                inputs.computeIfAbsent(step, s -> new LinkedHashMap<>())
                    .put(variable.getName().substring(0, mark), variable.getData());
            }
        }
        return inputs;
    }

    /**
     * @return the name without its step mark.
     */
    public static String deannotateName(final String name) {
        final int mark = name.lastIndexOf(STEP_MARK);
        return mark < 0 ? name : name.substring(0, mark);
    }
}
