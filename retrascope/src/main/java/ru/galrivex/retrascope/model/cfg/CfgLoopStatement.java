/*
 * Holds a loop node of a process body: its kind, its condition and its optional init and increment
 * assignments, with the body kept as child statements. apply rewrites these parts under variable
 * bindings, and deepCopy builds a new node through the private copy constructor.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.Assignment;

/**
 * A loop; its children are the body. A FOR loop runs the body from the init assignment while the
 * condition holds, doing the increment after each pass.
 */
public class CfgLoopStatement extends CfgStatement {

    public enum Type {
        FOR,
        REPEAT,
        FOREVER,
        WHILE
    }

    private final Type loopType;
    /**
     * These three fields are not final because apply replaces them. Init and increment may be
     * null, and apply allows for that.
     */
    private Node condition;
    private Assignment init;
    private Assignment increment;

    public CfgLoopStatement(final Type loopType, final Node condition,
                            final Assignment init, final Assignment increment) {
        this.loopType = loopType;
        this.condition = condition;
        this.init = init;
        this.increment = increment;
    }

    /**
     * The base constructor takes the children. The loop's own fields are copied as references, so
     * the copy starts with the same condition and assignment objects as the original.
     */
    private CfgLoopStatement(final CfgLoopStatement statement) {
        super(statement);
        this.loopType = statement.loopType;
        this.condition = statement.condition;
        this.init = statement.init;
        this.increment = statement.increment;
    }

    @Override
    public CfgStatementType getType() {
        return CfgStatementType.LOOP;
    }

    public Type getLoopType() {
        return loopType;
    }

    public Node getCondition() {
        return condition;
    }

    public Assignment getInit() {
        return init;
    }

    public Assignment getIncrement() {
        return increment;
    }

    @Override
    public void apply(final Map<String, Node> bindings) {
        condition = substitute(condition, bindings);
        init = init == null ? null : init.apply(bindings);
        increment = increment == null ? null : increment.apply(bindings);
        super.apply(bindings);
    }

    @Override
    public CfgLoopStatement deepCopy() {
        return new CfgLoopStatement(this);
    }

    @Override
    public String getDescription() {
        // For id 7, type FOR and condition i < 8, this gives 7 FOR (i < 8), with the type printed
        // as its enum name.
        return String.format("%s %s (%s)", getId(), loopType, condition);
    }
}
