// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.data;

public enum DataTypeId {
    LOGIC_BOOLEAN, LOGIC_INTEGER, LOGIC_REAL, BIT_VECTOR, MAP
}
