// Stand-in for ru.galrivex.castle: a small working replacement written from this project's calls.
package ru.galrivex.castle.ast;

import java.util.Set;

import ru.galrivex.fortress.expression.NodeVariable;

public interface UseDef {
    Set<NodeVariable> getUses();

    Set<NodeVariable> getDefines();
}
