package ru.galrivex.retrascope.model.hldd;

import java.util.Collections;
import java.util.Map;

import ru.galrivex.castle.ast.UseDef;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Model;

/**
 * A model of HLDD modules.
 */
public class HlddModel extends Model {
    public static final EntityType TYPE = EntityType.get("hldd");

    /**
     * Starts as an immutable empty map, so reads before setUseDefMap find no entries. The setter
     * stores the given map without copying.
     */
    private Map<String, Map<NodeVariable, UseDef>> useDefMap = Collections.emptyMap();

    public HlddModel() {
        super(TYPE);
    }

    /**
     * @param useDefMap process name -> guard variable of a block -> the variables the block uses
     *                  and defines.
     */
    public void setUseDefMap(final Map<String, Map<NodeVariable, UseDef>> useDefMap) {
        this.useDefMap = useDefMap;
    }

    public Map<String, Map<NodeVariable, UseDef>> getUseDefMap() {
        return useDefMap;
    }
}
