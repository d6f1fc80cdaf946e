// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.data.types.datamap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;

/** A map from keys to values of given types, in insertion order. */
public final class DataMap {
    private final DataType keyType;
    private final DataType valueType;
    private final Map<Data, Data> map = new LinkedHashMap<>();

    public DataMap(DataType keyType, DataType valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public DataType getKeyType() {
        return keyType;
    }

    public DataType getValueType() {
        return valueType;
    }

    public Data put(Data key, Data value) {
        return map.put(key, value);
    }

    public Data get(Data key) {
        return map.get(key);
    }

    public Set<Map.Entry<Data, Data>> entrySet() {
        return map.entrySet();
    }

    public DataMap copy() {
        final DataMap result = new DataMap(keyType, valueType);
        result.map.putAll(map);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DataMap && keyType.equals(((DataMap) obj).keyType)
                && valueType.equals(((DataMap) obj).valueType) && map.equals(((DataMap) obj).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
