// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.data;

/** A named variable of a type; a solver model entry also carries its value. */
public final class Variable {
    private final String name;
    private final DataType type;
    private final Data data;

    public Variable(String name, DataType type) {
        this.name = name;
        this.type = type;
        this.data = null;
    }

    public Variable(String name, Data data) {
        this.name = name;
        this.type = data.getType();
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    /** The value, or null if none was given. */
    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        return data == null ? name + ": " + type : name + "=" + data;
    }
}
