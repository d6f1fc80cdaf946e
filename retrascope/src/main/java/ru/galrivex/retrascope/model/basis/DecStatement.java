package ru.galrivex.retrascope.model.basis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;

/**
 * A statement that declares variables, in declaration order. The kind of a variable (input,
 * output, register) is read from its {@link VariableData} user data.
 */
public abstract class DecStatement extends Statement implements DeclarationContainer {

    /** Variables made by declareNewVariable are named this prefix and a number. */
    public static final String NEW_VAR_PREFIX = "NEW_VAR_";

    /**
     * Insertion order is the declaration order that every variable list here returns.
     */
    private final Map<NodeVariable, Declaration> declarations = new LinkedHashMap<>();

    protected DecStatement() {
    }

    /**
     * Copies the declarations (as new Declaration objects) and, see {@link Statement}, the rest.
     */
    protected DecStatement(final DecStatement statement, final boolean deep) {
        super(statement, deep);
        // The copy keeps the same variable keys and the same initial value and invariant nodes,
        // only in new Declaration objects.
        for (final Map.Entry<NodeVariable, Declaration> entry : statement.declarations.entrySet()) {
            final Declaration declaration = entry.getValue();
            declarations.put(entry.getKey(),
                    new Declaration(declaration.getInitialValue(), declaration.getInvariant()));
        }
    }

    //------ Declaring

    /**
     * Declares the variable, or replaces its declaration.
     */
    public void declareVariable(final NodeVariable variable, final Declaration declaration) {
        // Replacing keeps the variable at its first position, because a LinkedHashMap keeps
        // insertion order when a key is put again.
        declarations.put(variable, declaration);
    }

    public void declareVariables(final Map<NodeVariable, Declaration> map) {
        for (final Map.Entry<NodeVariable, Declaration> entry : map.entrySet()) {
            declareVariable(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Declares the variable with no initial value and no invariant; a declared variable keeps its
     * declaration.
     */
    public void declareVariable(final NodeVariable variable) {
        // Without this check an existing initial value or invariant would be dropped.
        if (!declarations.containsKey(variable)) {
            declareVariable(variable, new Declaration(null, null));
        }
    }

    public void declareVariable(final NodeVariable variable, final Node initialValue) {
        // Unlike the one-argument form, this replaces any existing declaration.
        declareVariable(variable, new Declaration(initialValue, null));
    }

    /**
     * Declares a variable of the type under a name that no variable here has.
     */
    public NodeVariable declareNewVariable(final DataType dataType) {
        // The search starts at the count, so with 3 declarations NEW_VAR_3 is tried first, then
        // NEW_VAR_4 if that name is taken. Names are matched regardless of data type.
        int number = declarations.size();
        while (declares(NEW_VAR_PREFIX + number)) {
            number++;
        }
        final NodeVariable variable = new NodeVariable(NEW_VAR_PREFIX + number, dataType);
        declareVariable(variable);
        return variable;
    }

    public void removeDeclaration(final NodeVariable variable) {
        declarations.remove(variable);
    }

    //------ Reading

    public Declaration getDeclaration(final NodeVariable variable) {
        // null when the variable is not declared.
        return declarations.get(variable);
    }

    /**
     * @return a copy of the variable to declaration map, in declaration order.
     */
    public Map<NodeVariable, Declaration> getDeclarationMap() {
        return new LinkedHashMap<>(declarations);
    }

    /**
     * @return the declared variable with the name, or null.
     */
    public NodeVariable getVariable(final String name) {
        // Linear scan; if two variables share a name, the first declared one is returned.
        for (final NodeVariable variable : declarations.keySet()) {
            if (variable.getName().equals(name)) {
                return variable;
            }
        }
        return null;
    }

    public boolean declares(final String name) {
        return getVariable(name) != null;
    }

    public boolean declares(final NodeVariable variable) {
        return declarations.containsKey(variable);
    }

    public boolean declaresInput(final String name) {
        final NodeVariable variable = getVariable(name);
        // The name must be declared and its user data must mark it as an input signal.
        return variable != null && VariableData.is(variable, VariableType::isInputSignal);
    }

    /**
     * @return a new list of the declared variables.
     */
    public List<NodeVariable> getVariables() {
        return new ArrayList<>(declarations.keySet());
    }

    @Override
    public Collection<NodeVariable> getInputs() {
        return getVariables(VariableType::isInputSignal);
    }

    @Override
    public Collection<NodeVariable> getOutputs() {
        return getVariables(VariableType::isOutputSignal);
    }

    /**
     * Results follow declaration order.
     */
    private List<NodeVariable> getVariables(final Predicate<VariableType> test) {
        final List<NodeVariable> variables = new ArrayList<>();
        for (final NodeVariable variable : declarations.keySet()) {
            if (VariableData.is(variable, test)) {
                variables.add(variable);
            }
        }
        return variables;
    }
}
