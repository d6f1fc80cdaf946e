// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.Variable;

/** A named, typed variable; equality uses name and type, never the user data. */
public final class NodeVariable extends Node {
    private final String name;
    private final DataType type;
    private Object userData;

    public NodeVariable(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public NodeVariable(Variable variable) {
        this(variable.getName(), variable.getType());
    }

    public static NodeVariable newInteger(String name) {
        return new NodeVariable(name, DataType.INTEGER);
    }

    public String getName() {
        return name;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    @Override
    public Kind getKind() {
        return Kind.VARIABLE;
    }

    @Override
    public DataType getDataType() {
        return type;
    }

    @Override
    public Node deepCopy() {
        final NodeVariable copy = new NodeVariable(name, type);
        copy.userData = userData;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NodeVariable && name.equals(((NodeVariable) obj).name) && type.equals(((NodeVariable) obj).type);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
