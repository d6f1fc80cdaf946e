/*
 * Holds the ordered list of tests made for one design, along with the top module's name and
 * variable declarations, which are set after construction and are null until then. Tests from
 * several engines are merged by position through add. toString sums the sequences of all tests.
 */
package ru.galrivex.retrascope.result.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Declaration;

/**
 * The tests made for a design, with the name and the declarations of its top module.
 */
public class TestModel extends Entity {
    public static final EntityType TYPE = EntityType.get("tests");

    private final List<Test> tests = new ArrayList<>();
    private String topModuleName;
    private Map<NodeVariable, Declaration> topModuleVariables;

    public TestModel() {
        super(TYPE);
    }

    public TestModel(final Test test) {
        this();
        tests.add(test);
    }

    public List<Test> getTests() {
        // Callers get a read-only view, so new tests must go through addTest or add.
        return Collections.unmodifiableList(tests);
    }

    public void addTest(final Test test) {
        tests.add(test);
    }

    public String getTopModuleName() {
        return topModuleName;
    }

    public void setTopModuleName(final String topModuleName) {
        this.topModuleName = topModuleName;
    }

    public Map<NodeVariable, Declaration> getTopModuleVariables() {
        return topModuleVariables;
    }

    public void setTopModuleVariables(final Map<NodeVariable, Declaration> topModuleVariables) {
        this.topModuleVariables = topModuleVariables;
    }

    /**
     * Merges the tests that another engine made for the same design, test by test.
     */
    @Override
    public void add(final Entity other) {
        // The other entity is cast to TestModel, so an entity of another kind throws
        // ClassCastException. Test i of the other model is merged into test i of this one, and
        // tests beyond this model's length are appended. For example, with 2 own tests and 3
        // others, tests 0 and 1 are merged and the third is appended, giving 3. The other's top
        // name and variables are not taken.
        final List<Test> otherTests = ((TestModel) other).tests;
        for (int i = 0; i < otherTests.size(); i++) {
            if (i < tests.size()) {
                tests.get(i).add(otherTests.get(i));
            } else {
                tests.add(otherTests.get(i));
            }
        }
    }

    @Override
    public String toString() {
        int sequences = 0;
        for (final Test test : tests) {
            sequences += test.getSequences().size();
        }
        return String.format("%s: %d test(s), %d sequence(s)", topModuleName, tests.size(), sequences);
    }
}
