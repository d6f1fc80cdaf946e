/*
 * Keeps an ordered table of the variables a statement declares, each mapped to a declaration that
 * holds an optional initial value and invariant, and answers queries over it by variable or by
 * name. Name lookups scan the keys in insertion order and mostly stop at the first variable whose
 * name matches, so when two variables share a name the earlier one wins. Input, output and
 * register queries read each variable's user data and count only those carrying a
 * VariableDescriptor of the matching kind. Use and define sets of nested statements are filtered
 * through this table, so variables declared here are left out.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.CollectionUtils;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;

/**
 * Declaration statements are in charge of declaring variables.
 */

public abstract class CfgDeclarationStatement
        extends CfgStatement {
    /**
     * Prefix of the names generated by declareNewVariable, which appends a number to it.
     */
    public static final String NEW_VAR_PREFIX = "NEW_VAR_";

// Variable mapping, assigning variable initial values and invariants.
    private final Map<NodeVariable, VariableDeclaration> variables;

//------ Constructors

    protected CfgDeclarationStatement() {
        // A LinkedHashMap keeps variables in declaration order, which every iterating getter and
        // the first-match rule of the name lookups depend on.
        variables = new LinkedHashMap<>();
    }

    protected CfgDeclarationStatement(CfgDeclarationStatement statement) {
        super(statement);
        // The map is copied entry by entry, so later declarations on either statement do not
        // affect the other, but both share the same NodeVariable keys and VariableDeclaration
        // objects.
        variables = new LinkedHashMap<>(statement.getDeclarationMap());
    }

//------ Getters

    // Returns a collection of variable declarations includes both initial
    // variable values and invariants.
    public Collection<VariableDeclaration> getDeclarations() {
        // The returned view is backed by the map: it reflects later declarations and removals, and
        // removing from it removes the declaration here.
        return variables.values();
    }

    // Returns a declaration of a certain variable.
    public VariableDeclaration getDeclaration(NodeVariable variable) {
        InvariantChecks.checkNotNull(variable);
        return variables.get(variable);
    }

    /**
     * Returns the live map rather than a copy, so a caller that modifies it changes this
     * statement's declarations directly; the copy constructor reads it through here.
     */
    public Map<NodeVariable, VariableDeclaration> getDeclarationMap() {
        return variables;
    }

    // Returns a variable by name.
    public NodeVariable getVariable(String name) {
        InvariantChecks.checkNotNull(name);
        NodeVariable result = null;
        // Returns null when no declared variable has the name.
        for (NodeVariable variable : variables.keySet()) {
            if (variable.getName().equals(name)) {
                result = variable;
                break;
            }
        }

        return result;
    }

    // Returns a list of all declared variables.
    public List<NodeVariable> getVariables() {
        // A fresh list in declaration order; changing it does not affect the declarations.
        return new LinkedList<>(variables.keySet());
    }

    // Returns a set of all declared variable names.
    public Set<String> getVariableNames() {
        final Set<String> names = new LinkedHashSet<>();
        final Closure<NodeVariable> varClosure = new Closure<NodeVariable>() {
            @Override
            public void execute(NodeVariable variable) {
                names.add(variable.getName());
            }
        };

        // forAllDo applies the closure to every key, and the LinkedHashSet keeps declaration order
        // while collapsing repeated names into one entry.
        CollectionUtils.forAllDo(variables.keySet(), varClosure);
        return names;
    }

    public Set<String> getInputNames() {
        final Set<String> names = new LinkedHashSet<>();
        final Closure<NodeVariable> inputClosure = new Closure<NodeVariable>() {
            @Override
            public void execute(NodeVariable variable) {
                final Object userData = variable.getUserData();
                // Variables with no user data, or with user data of another class, are skipped
                // rather than rejected.
                if (userData instanceof VariableDescriptor
                        && VariableType.isInputSignal(((VariableDescriptor)userData).getVariableType())) {
                    names.add(variable.getName());
                }
            }
        };

        CollectionUtils.forAllDo(variables.keySet(), inputClosure);
        return names;
    }

    public Set<String> getOutputNames() {
        final Set<String> names = new LinkedHashSet<>();
        final Closure<NodeVariable> outputClosure = new Closure<NodeVariable>() {
            @Override
            public void execute(NodeVariable variable) {
                final Object userData = variable.getUserData();
                if (userData instanceof VariableDescriptor
                        && VariableType.isOutputSignal(((VariableDescriptor)userData).getVariableType())) {
                    names.add(variable.getName());
                }
            }
        };

        CollectionUtils.forAllDo(variables.keySet(), outputClosure);
        return names;
    }

    public Set<String> getRegisterNames() {
        final Set<String> names = new LinkedHashSet<>();
        final Closure<NodeVariable> regClosure = new Closure<NodeVariable>() {
            @Override
            public void execute(NodeVariable variable) {
                final Object userData = variable.getUserData();
                // Same filter as for inputs and outputs with isRegister as the test; a variable
                // whose type passes more than one of these tests appears in each matching set.
                if (userData instanceof VariableDescriptor
                        && VariableType.isRegister(((VariableDescriptor)userData).getVariableType())) {
                    names.add(variable.getName());
                }
            }
        };

        CollectionUtils.forAllDo(variables.keySet(), regClosure);
        return names;
    }

    // Returns a data type of a declared variable by name.
    public DataType getDataType(String name) {
        // The type comes from the NodeVariable itself, not from its declaration; null is returned
        // if no variable has the name.
        DataType dataType = null;
        for (NodeVariable variable : variables.keySet()) {
            if (variable.getName().equals(name)) {
                dataType = variable.getDataType();
                break;
            }
        }

        return dataType;
    }

    // Returns initial value of a declared variable by name.
    public Node getInitialValue(String name) {
        // Returns null when the name is undeclared, otherwise whatever the first matching
        // declaration holds as its initial value.
        Node initial = null;
        for (Map.Entry<NodeVariable, VariableDeclaration> entry : variables.entrySet()) {
            if (entry.getKey().getName().equals(name)) {
                initial = entry.getValue().getInitialValue();
                break;
            }
        }

        return initial;
    }

    // Returns invariant of a declared variable by name.
    public Node getInvariant(String name) {
        Node invariant = null;
        for (Map.Entry<NodeVariable, VariableDeclaration> entry : variables.entrySet()) {
            if (entry.getKey().getName().equals(name)) {
                invariant = entry.getValue().getInvariant();
                break;
            }
        }

        return invariant;
    }

//------ Contains variables

    public boolean contains(NodeVariable variable) {
        InvariantChecks.checkNotNull(variable);
        // Matches by NodeVariable equality as a map key, unlike containsVariable, which matches by
        // name alone.
        return variables.containsKey(variable);
    }

    public boolean containsVariable(String name) {
        boolean result = false;
        for (NodeVariable variable : variables.keySet()) {
            if (variable.getName().equals(name)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean containsInput(String name) {
        boolean result = false;
        // Unlike the other name lookups, this scan does not stop at the first variable with the
        // name; it continues until one entry has both the name and an input descriptor.
        for (NodeVariable variable : variables.keySet()) {
            final Object userData = variable.getUserData();
            if (variable.getName().equals(name)
                    && userData instanceof VariableDescriptor
                    && VariableType.isInputSignal(((VariableDescriptor)userData).getVariableType())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean containsOutput(String name) {
        boolean result = false;
        for (NodeVariable variable : variables.keySet()) {
            final Object userData = variable.getUserData();
            if (variable.getName().equals(name)
                    && userData instanceof VariableDescriptor
                    && VariableType.isOutputSignal(((VariableDescriptor)userData).getVariableType())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean containsRegister(String name) {
        boolean result = false;
        for (NodeVariable variable : variables.keySet()) {
            final Object userData = variable.getUserData();
            if (variable.getName().equals(name)
                    && userData instanceof VariableDescriptor
                    && VariableType.isRegister(((VariableDescriptor)userData).getVariableType())) {
                result = true;
                break;
            }
        }

        return result;
    }

//------ Variable declaration

    // Declares variables together with their initial values and invariants.
    public void declareVariables(Map<NodeVariable, VariableDeclaration> declarations) {
        InvariantChecks.checkNotNull(declarations);
        // Each entry goes through declareVariable, so a variable already declared here is moved to
        // the end of the order with its new declaration.
        for (Map.Entry<NodeVariable, VariableDeclaration> entry : declarations.entrySet()) {
            final VariableDeclaration declaration = entry.getValue();
            declareVariable(entry.getKey(), declaration.getInitialValue(), declaration.getInvariant());
        }
    }

    // Declares a variable without initial value and invariant.
    public void declareVariable(NodeVariable variable) {
        InvariantChecks.checkNotNull(variable);
        declareVariable(variable,null, null);
    }

    // Declares variable along with its invariant.
    public void declareVariable(NodeVariable variable, Node invariant) {
        InvariantChecks.checkNotNull(variable);
        // Both branches store a declaration with no initial value; a null invariant just routes
        // through the single-argument overload.
        if (invariant == null) {
            declareVariable(variable);
        } else {
            declareVariable(variable, null, invariant);
        }
    }

    // Declares variable along with its initial value and invariant.
    public void declareVariable(NodeVariable variable, Node initialValue, Node invariant) {
        // Removing first matters because put on an existing key of a LinkedHashMap keeps its old
        // position; removing and re-adding moves a re-declared variable to the end of the
        // iteration order.
        if (variables.keySet().contains(variable)) {
            variables.remove(variable);
        }

        variables.put(variable, new VariableDeclaration(initialValue, invariant));
    }

    // Declares a new variable using its data type. Then an unique name is
    // assigned to the variable.
    public NodeVariable declareNewVariable(DataType dataType) {
        InvariantChecks.checkNotNull(dataType);
        // Numbering starts at the current count and rises until the name is free; for example,
        // with three variables declared and NEW_VAR_3 taken, the loop settles on NEW_VAR_4. The
        // search ends because only finitely many names are declared.
        int number = variables.size();
        while (containsVariable(NEW_VAR_PREFIX + Integer.toString(number))) {
            number++;
        }
        final String varName = NEW_VAR_PREFIX + Integer.toString(number);
        final NodeVariable nodeVariable = new NodeVariable(varName, dataType);
        // The new variable gets no initial value or invariant and lands at the end of the order.
        this.declareVariable(nodeVariable);
        return nodeVariable;
    }

    // Adds all declarations from the given mapping.
    public void setVariablesMapping(Map<NodeVariable, VariableDeclaration> map) {
        InvariantChecks.checkNotNull(map);
        // putAll replaces the declarations of keys already present in place, keeping their
        // position, and leaves all other declarations untouched.
        variables.putAll(map);
    }

    // Removes variable along with its initial value and invariant.
    public void removeDeclaration(String name) {
        InvariantChecks.checkNotNull(name);
        final Iterator<NodeVariable> iterator = variables.keySet().iterator();

        // Only the first variable with the name is removed; others sharing it stay, and an unknown
        // name changes nothing.
        NodeVariable toBeRemoved = null;
        while (iterator.hasNext()) {
            final NodeVariable variable = iterator.next();
            if (variable.getName().equals(name)) {
                toBeRemoved = variable;
                break;
            }
        }

        if (toBeRemoved != null) {
            variables.remove(toBeRemoved);
        }
    }

//------ Variable use and define

    @Override
    public Set<NodeVariable> getUses() {
        final Set<NodeVariable> uses = new LinkedHashSet<>();
        // Children are walked in index order and their uses merged into one ordered set; a
        // variable is dropped when it is declared in this statement, compared by NodeVariable
        // equality.
        for (int i = 0; i < getStatementNum(); i++) {
            final CfgStatement statement = getStatement(i);
            for (NodeVariable variable : statement.getUses()) {
                if (!this.contains(variable)) {
                    uses.add(variable);
                }
            }
        }

        return uses;
    }

    @Override
    public Set<NodeVariable> getDefines() {
        final Set<NodeVariable> defines = new LinkedHashSet<>();
        // Mirrors getUses: definitions of variables declared here are excluded, so assignments to
        // them are not reported as defines of this statement.
        for (int i = 0; i < getStatementNum(); i++) {
            final CfgStatement statement = getStatement(i);
            for (NodeVariable variable : statement.getDefines()) {
                if (!this.contains(variable)) {
                    defines.add(variable);
                }
            }
        }

        return defines;
    }

}
