// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.transformer;

import ru.galrivex.fortress.expression.Node;

public interface TransformerRule {
    boolean isApplicable(Node node);

    Node apply(Node node);
}
