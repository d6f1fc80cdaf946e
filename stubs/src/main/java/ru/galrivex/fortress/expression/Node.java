// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.expression;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;

/** An expression node; nodes compare by structure and print deterministically. */
public abstract class Node {
    public enum Kind {
        VALUE, VARIABLE, OPERATION, BINDING
    }

    public abstract Kind getKind();

    public abstract DataType getDataType();

    public abstract Node deepCopy();

    public final DataTypeId getDataTypeId() {
        return getDataType().getTypeId();
    }

    public final boolean isType(DataType type) {
        return getDataType().equals(type);
    }

    public final boolean isType(DataTypeId typeId) {
        return getDataType().getTypeId() == typeId;
    }

    public static Node AND(Node... operands) {
        return Nodes.and(operands);
    }
}
