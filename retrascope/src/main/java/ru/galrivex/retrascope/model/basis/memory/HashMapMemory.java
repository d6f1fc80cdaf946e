/*
 * Holds the current values of named variables in a map that keeps the order of the names. A name
 * is known once it is a key, even if its value is still null, so containsVariable can tell an
 * unset variable from an unknown one.
 */
package ru.galrivex.retrascope.model.basis.memory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.NodeValue;

/**
 * Values of named variables; a variable without a value holds null.
 */
public class HashMapMemory {

    private final Map<String, NodeValue> values = new LinkedHashMap<>();

    public HashMapMemory(final Set<String> names) {
        for (final String name : names) {
            // Each given name starts with a null value. This marks it as known without giving it a
            // value.
            values.put(name, null);
        }
    }

    public HashMapMemory(final HashMapMemory memory) {
        // Copies the entries only, so the copy shares its NodeValue objects with the source while
        // later puts stay separate.
        values.putAll(memory.values);
    }

    public void setValue(final String name, final NodeValue value) {
        // A name that is not yet known is added.
        values.put(name, value);
    }

    public NodeValue getValue(final String name) {
        // Returns null both for an unset variable and for an unknown name; use containsVariable to
        // tell them apart.
        return values.get(name);
    }

    public boolean containsVariable(final String name) {
        return values.containsKey(name);
    }

    public boolean containsVariables(final Collection<String> names) {
        return values.keySet().containsAll(names);
    }

    public Map<String, NodeValue> getValues() {
        // This is the live map, not a copy, so changes made through it change this memory.
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
