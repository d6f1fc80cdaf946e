package ru.galrivex.retrascope.model.basis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import ru.galrivex.castle.ast.UseDef;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.basis.MetaInfo;
import ru.galrivex.retrascope.basis.MetaInfoType;

/**
 * A node of a model tree: an ordered list of child statements, a parent link, an id and meta
 * information. Statements are equal only to themselves, so they can serve as map keys while the
 * tree changes.
 */
public abstract class Statement extends MetaInfo implements UseDef {

    /**
     * Static and atomic: every statement made in this JVM gets a distinct number, so ids never
     * repeat.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Taken at construction, copies included, so a copy has a new id.
     */
    private final int number = COUNTER.incrementAndGet();
    private Statement parent;
    private final List<Statement> statements = new ArrayList<>();

    protected Statement() {
    }

    /**
     * Copies the meta information and the children: deep copies when {@code deep} is set,
     * otherwise the same child objects (which keep their parent).
     */
    protected Statement(final Statement statement, final boolean deep) {
        // Only keys listed in MetaInfoType are copied.
        for (final MetaInfoType key : MetaInfoType.values()) {
            if (statement.hasMetaInfo(key)) {
                addMetaInfo(key, statement.getMetaInfo(key.name()));
            }
        }
        for (final Statement child : statement.statements) {
            if (deep) {
                // add makes the copy the parent of the new child.
                add(child.deepCopy());
            } else {
                // Shared children are not reparented. They still name the source as their parent.
                statements.add(child);
            }
        }
    }

    public abstract Enum<?> getType();

    public abstract Statement deepCopy();

    public boolean isType(final Enum<?> type) {
        // Identity comparison, which suits enum constants.
        return getType() == type;
    }

    /**
     * Unique among all statements made by the tool: the type name and a number, e.g. "switch_12".
     */
    public String getId() {
        // A statement of type PROCESS with number 12 gives "process_12".
        return String.format("%s_%d", getType().name().toLowerCase(), number);
    }

    public String getDescription() {
        return getId();
    }

    @Override
    public String toString() {
        return getDescription();
    }

    //------ Tree

    public Statement getParent() {
        return parent;
    }

    /**
     * Clears the link only if the argument is the current parent. A child that was added to
     * another statement keeps that newer link when its old parent drops it.
     */
    public void removeParent(final Statement statement) {
        if (parent == statement) {
            parent = null;
        }
    }

    public int getStatementNum() {
        return statements.size();
    }

    public Statement getStatement(final int index) {
        return statements.get(index);
    }

    public int indexOf(final Statement statement) {
        return statements.indexOf(statement);
    }

    public boolean contains(final Statement statement) {
        return statements.contains(statement);
    }

    public boolean containStatements() {
        return !statements.isEmpty();
    }

    /**
     * Appends the statement and makes this its parent. It is not taken out of a former parent.
     */
    public void add(final Statement statement) {
        // A statement listed by two parents points only to the last one that added it.
        statements.add(statement);
        statement.parent = this;
    }

    public void add(final Statement statement, final int index) {
        statements.add(index, statement);
        statement.parent = this;
    }

    public void addAll(final Collection<? extends Statement> list) {
        for (final Statement statement : list) {
            add(statement);
        }
    }

    /**
     * With identity equality, only this very object is removed, and only its first occurrence.
     */
    public void remove(final Statement statement) {
        statements.remove(statement);
        statement.removeParent(this);
    }

    public void removeAllStatements() {
        for (final Statement statement : statements) {
            statement.removeParent(this);
        }
        statements.clear();
    }

    //------ Variables

    /**
     * Replaces the variables named by the keys with the mapped nodes, in place, here and in all
     * children. Subclasses rewrite their own expressions and call this.
     */
    public void apply(final Map<String, Node> bindings) {
        for (final Statement statement : statements) {
            statement.apply(bindings);
        }
    }

    /**
     * A null node gives null. Bindings are applied one at a time in the map's iteration order,
     * each to the result of the previous one.
     */
    protected static Node substitute(final Node node, final Map<String, Node> bindings) {
        if (node == null) {
            return null;
        }
        Node result = node;
        for (final Map.Entry<String, Node> entry : bindings.entrySet()) {
            result = Transformer.substitute(result, entry.getKey(), entry.getValue());
        }
        return result;
    }

    @Override
    public Set<NodeVariable> getUses() {
        // LinkedHashSet keeps first-seen order over the children and drops duplicates.
        final Set<NodeVariable> uses = new LinkedHashSet<>();
        for (final Statement statement : statements) {
            uses.addAll(statement.getUses());
        }
        return uses;
    }

    @Override
    public Set<NodeVariable> getDefines() {
        final Set<NodeVariable> defines = new LinkedHashSet<>();
        for (final Statement statement : statements) {
            defines.addAll(statement.getDefines());
        }
        return defines;
    }

    @Override
    public int hashCode() {
        // Identity hash, matching identity equals, so a map key stays valid while children or meta
        // information change.
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(final Object object) {
        return this == object;
    }
}
