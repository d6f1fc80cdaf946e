/*
 * Builds small CFG models by hand and runs one CFG pass on each, through CfgVisitorBackend with
 * CfgDfsWalker in DFS_NO_RPT mode as the parser does, then checks the resulting statement tree.
 * JUnit makes a new instance for every test method, so each test starts from one module "top"
 * holding one empty process "p" and the declared variables a (a reg) and s (a signal). Static
 * helpers build blocks, cases, switches, if statements written as switches, and for loops. Each
 * test adds statements to the process, runs one backend, and inspects the process or the module.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.engine.cfg.CfgVisitorBackend;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.basis.walker.WalkerMode;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgDfsWalker;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgLoopStatement;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.model.cfg.CfgVisitor;

/**
 * Each CFG pass on a small hand-built model, run as the parser runs it: a CfgVisitorBackend
 * walking the model with CfgDfsWalker.
 */
public class CfgBackendsTest {

    /**
     * Field initializers run in text order, so module must exist before declare() is called for a
     * and s.
     */
    private final CfgModule module = new CfgModule("top");
    private final CfgProcess process = new CfgProcess("p", new EventList(), false);
    private final CfgModel model = new CfgModel();

    private final NodeVariable a = declare("a", DataType.INTEGER, VariableType.REG);
    private final NodeVariable s = declare("s", DataType.INTEGER, VariableType.SIGNAL);

    /**
     * The constructor body runs after every field initializer, so a and s are already declared
     * when the process and module are linked.
     */
    public CfgBackendsTest() {
        module.add(process);
        model.addModule(module);
    }

    private NodeVariable declare(final String name, final DataType type, final VariableType kind) {
        final NodeVariable variable = new NodeVariable(name, type);
        // The VariableDescriptor carries the variable kind, reg or signal, for the passes to read.
        variable.setUserData(new VariableDescriptor(kind));
        module.declareVariable(variable);
        return variable;
    }

    private void run(final String name, final CfgVisitor visitor) {
        // The name is handed to the backend, and DFS_NO_RPT visits each statement once even when
        // several paths lead to it.
        new CfgVisitorBackend(name, visitor, WalkerMode.DFS_NO_RPT).start(model);
    }

    private static CfgBlockStatement block(final NodeVariable variable, final Node value) {
        return new CfgBlockStatement(variable, value);
    }

    private static CfgCaseStatement caseOf(final NodeValue value, final Statement... body) {
        final CfgCaseStatement caseStatement = new CfgCaseStatement(value);
        caseStatement.addAll(Arrays.asList(body));
        return caseStatement;
    }

    private static CfgSwitchStatement switchOf(final Node condition, final CfgCaseStatement... cases) {
        final CfgSwitchStatement switchStatement = new CfgSwitchStatement(condition);
        switchStatement.addAll(Arrays.asList(cases));
        return switchStatement;
    }

    /** if (s = value) then body: a switch with a TRUE and an empty FALSE case. */
    private CfgSwitchStatement ifEq(final int value, final Statement... body) {
        // The FALSE case is always empty, so the switch behaves as an if without an else.
        return switchOf(Nodes.eq(s, NodeValue.newInteger(value)), caseOf(Nodes.TRUE, body), caseOf(Nodes.FALSE));
    }

    private static CfgLoopStatement forLoop(final NodeVariable index, final int from, final int to) {
        // The range is inclusive at both ends: forLoop(i, 0, 3) runs for i = 0, 1, 2 and 3. The
        // index starts at from and goes up by 1 on each step.
        final Node range = Nodes.and(
                new NodeOperation(StandardOperation.GREATEREQ, index, NodeValue.newInteger(from)),
                new NodeOperation(StandardOperation.LESSEQ, index, NodeValue.newInteger(to)));
        return new CfgLoopStatement(CfgLoopStatement.Type.FOR, range,
                new Assignment(index, NodeValue.newInteger(from)),
                new Assignment(index, Nodes.add(index, NodeValue.newInteger(1))));
    }

    private static Node right(final Statement block) {
        // Assumes the statement is a CfgBlockStatement and reads the right side of its first
        // assignment.
        return ((CfgBlockStatement) block).getAssignments().get(0).getRight();
    }

    @Test
    public void statisticCountsEachElementOnce() {
        process.add(block(a, NodeValue.newInteger(1)));
        process.add(ifEq(0, block(a, NodeValue.newInteger(2))));
        process.add(block(a, NodeValue.newInteger(3)));

        // The statistic backend is started directly because the test needs its visitor afterwards.
        final CfgStatisticBackend backend = new CfgStatisticBackend();
        backend.start(model);
        final CfgStatisticVisitor visitor = (CfgStatisticVisitor) backend.getVisitor();

        assertEquals(1, visitor.getModuleNum());
        // Two variables: a and s, both declared by the field initializers.
        assertEquals(2, visitor.getVarNum());
        assertEquals(1, visitor.getProcessNum());
        assertEquals(1, visitor.getSwitchNum());
        // The block after the switch is reached from both cases but counted once.
        assertEquals(3, visitor.getBlockNum());
    }

    @Test
    public void dfsWalksEveryPathAndNoRepeatEachStatementOnce() {
        process.add(ifEq(0, block(a, NodeValue.newInteger(2))));
        process.add(block(a, NodeValue.newInteger(3)));

        // A one-element array, because the anonymous visitor cannot assign a captured local
        // variable.
        final int[] pathEnds = new int[1];
        final CfgVisitor counter = new CfgEmptyVisitor() {
            @Override
            public void onStatementEnd(final Statement statement) {
                // Only statements that end a path are counted, so the count is the number of path
                // ends the walker reaches.
                if (StatementUtils.isLast(statement)) {
                    pathEnds[0]++;
                }
            }
        };
        new CfgDfsWalker(counter, WalkerMode.DFS).start(model);
        // In DFS mode the TRUE and FALSE branches each reach the final block, giving 2 path ends.
        // DFS_NO_RPT enters that block once, giving 1.
        assertEquals(2, pathEnds[0]);

        pathEnds[0] = 0;
        new CfgDfsWalker(counter, WalkerMode.DFS_NO_RPT).start(model);
        assertEquals(1, pathEnds[0]);
    }

    @Test
    public void loopIsUnrolledInPlace() {
        final NodeVariable i = new NodeVariable("i", DataType.INTEGER);
        final CfgLoopStatement loop = forLoop(i, 0, 3);
        loop.add(block(a, Nodes.add(a, i)));
        process.add(loop);
        process.add(block(a, NodeValue.newInteger(9)));

        run(CfgLoopBackend.NAME, new CfgLoopBackend());

        // Four copies of the body for i = 0 to 3, plus the trailing block, make 5 statements. Copy
        // k has i replaced by the constant k, giving a + k.
        assertEquals(5, process.getStatementNum());
        for (int k = 0; k < 4; k++) {
            assertEquals(Nodes.add(a, NodeValue.newInteger(k)), right(process.getStatement(k)));
        }
        assertEquals(NodeValue.newInteger(9), right(process.getStatement(4)));
    }

    @Test
    public void nestedLoopsLeaveNoLoop() {
        final NodeVariable i = new NodeVariable("i", DataType.INTEGER);
        final NodeVariable j = new NodeVariable("j", DataType.INTEGER);
        final CfgLoopStatement outer = forLoop(j, 0, 1);
        final CfgLoopStatement inner = forLoop(i, 0, 1);
        inner.add(block(a, Nodes.add(i, j)));
        outer.add(inner);
        process.add(outer);

        run(CfgLoopBackend.NAME, new CfgLoopBackend());

        // The 2×2 iterations give 4 blocks. The inner index i changes fastest, so k % 2 is i and k
        // / 2 is j: for k = 1, the right side is 1 + 0.
        assertEquals(4, process.getStatementNum());
        for (int k = 0; k < 4; k++) {
            assertEquals(Nodes.add(NodeValue.newInteger(k % 2), NodeValue.newInteger(k / 2)),
                    right(process.getStatement(k)));
        }
    }

    @Test
    public void edgeEventsGuardTheBody() {
        final NodeVariable clk = declare("clk", DataType.BOOLEAN, VariableType.INPUT_SIGNAL);
        final CfgProcess clocked = new CfgProcess("q", new EventList(), false);
        // The clocked process reacts to a rising edge on clk, while process p only lists an
        // any-change event on a.
        clocked.addEvent(new Event(new RangedVariable(clk), Event.Type.POSITIVE_EDGE));
        final CfgBlockStatement body = block(s, a);
        clocked.add(body);
        module.add(clocked);
        process.addEvent(new Event(new RangedVariable(a)));
        process.add(block(a, s));

        run(CfgEventListToNodeBackend.NAME, new CfgEventListToNodeBackend());

        assertEquals(1, clocked.getStatementNum());
        final CfgSwitchStatement guard = (CfgSwitchStatement) clocked.getStatement(0);
        // The guard is a switch on clk = TRUE. The original body goes into its first case, and the
        // second case is left empty.
        assertEquals(Nodes.eq(clk, Nodes.TRUE), guard.getCondition());
        assertEquals(body, guard.getStatement(0).getStatement(0));
        assertFalse(guard.getStatement(1).containStatements());
        // A list of any-change events leaves the process as it was.
        assertTrue(process.getStatement(0) instanceof CfgBlockStatement);
    }

    @Test
    public void emptyCasesAreMergedAndEmptySwitchesRemoved() {
        // The inner if has nothing in either branch. The outer switch on s has case 0 holding only
        // that if, two empty cases 1 and 2, and a default that assigns a. A second empty if on s =
        // 7 follows.
        final CfgSwitchStatement inner = ifEq(5);
        final CfgCaseStatement other = new CfgCaseStatement(true);
        other.add(block(a, NodeValue.newInteger(1)));
        final CfgSwitchStatement outer = switchOf(s, caseOf(NodeValue.newInteger(0), inner),
                caseOf(NodeValue.newInteger(1)), caseOf(NodeValue.newInteger(2)), other);
        process.add(outer);
        process.add(ifEq(7));

        run(CfgEmptyCaseBackend.NAME, new CfgEmptyCaseBackend());

        // The empty if on 7 is expected to disappear from the top level, leaving only the outer
        // switch.
        assertEquals(Collections.singletonList(outer), StatementUtils.getTopStatements(process));
        assertEquals(3, outer.getStatementNum());
        // Case 0 stays, but the empty inner switch it held is removed.
        assertFalse(outer.getStatement(0).containStatements());
        // The two empty cases 1 and 2 are expected to become one non-default case holding both
        // values, at index 2 of the switch.
        final CfgCaseStatement merged = (CfgCaseStatement) outer.getStatement(2);
        assertFalse(merged.isDefault());
        assertEquals(new LinkedHashSet<>(Arrays.asList(NodeValue.newInteger(1), NodeValue.newInteger(2))),
                merged.getValues());
    }

    @Test
    public void nestedSwitchesOnOneVariableCollapse() {
        // if s = 0 then a := 0 elsif s = 1 then a := 1 else a := 2
        final CfgSwitchStatement inner = switchOf(Nodes.eq(s, NodeValue.newInteger(1)),
                caseOf(Nodes.TRUE, block(a, NodeValue.newInteger(1))),
                caseOf(Nodes.FALSE, block(a, NodeValue.newInteger(2))));
        // After the pass, the two nested equality tests on s are expected to form one switch on s
        // with cases 0 and 1 and a default for a := 2.
        process.add(switchOf(Nodes.eq(s, NodeValue.newInteger(0)),
                caseOf(Nodes.TRUE, block(a, NodeValue.newInteger(0))), caseOf(Nodes.FALSE, inner)));

        run(CfgSwitchSequenceBackend.NAME, new CfgSwitchSequenceBackend());

        final CfgSwitchStatement result = (CfgSwitchStatement) process.getStatement(0);
        assertEquals(s, result.getCondition());
        assertEquals(3, result.getStatementNum());
        for (int k = 0; k < 2; k++) {
            final CfgCaseStatement caseStatement = (CfgCaseStatement) result.getStatement(k);
            assertEquals(Collections.singleton(NodeValue.newInteger(k)), caseStatement.getValues());
            assertEquals(NodeValue.newInteger(k), right(caseStatement.getStatement(0)));
        }
        assertTrue(((CfgCaseStatement) result.getStatement(2)).isDefault());
    }

    @Test
    public void switchOnTheVariableInTheElseBranchKeepsItsCases() {
        // if s = 0 then a := 0 else case s is 1 => a := 1; 2 => a := 2; others => a := 3
        final CfgCaseStatement other = new CfgCaseStatement(true);
        other.add(block(a, NodeValue.newInteger(3)));
        final CfgSwitchStatement inner = switchOf(s, caseOf(NodeValue.newInteger(1), block(a, NodeValue.newInteger(1))),
                caseOf(NodeValue.newInteger(2), block(a, NodeValue.newInteger(2))), other);
        process.add(switchOf(Nodes.eq(s, NodeValue.newInteger(0)),
                caseOf(Nodes.TRUE, block(a, NodeValue.newInteger(0))), caseOf(Nodes.FALSE, inner)));

        // Here the else branch is already a case statement on s. Its cases 1 and 2 and its default
        // are expected to join the outer test on 0, giving 4 cases.
        run(CfgSwitchSequenceBackend.NAME, new CfgSwitchSequenceBackend());

        final CfgSwitchStatement result = (CfgSwitchStatement) process.getStatement(0);
        assertEquals(s, result.getCondition());
        assertEquals(4, result.getStatementNum());
        for (int k = 0; k < 3; k++) {
            final CfgCaseStatement caseStatement = (CfgCaseStatement) result.getStatement(k);
            assertFalse(caseStatement.isDefault());
            assertEquals(Collections.singleton(NodeValue.newInteger(k)), caseStatement.getValues());
            assertEquals(NodeValue.newInteger(k), right(caseStatement.getStatement(0)));
        }
        assertTrue(((CfgCaseStatement) result.getStatement(3)).isDefault());
    }

    @Test
    public void exclusiveSiblingSwitchesMerge() {
        // s = 0 and s = 1 can never both hold, so these sibling ifs can become one switch on s.
        process.add(ifEq(0, block(a, NodeValue.newInteger(0))));
        process.add(ifEq(1, block(a, NodeValue.newInteger(1))));

        run(CfgSwitchSequenceBackend.NAME, new CfgSwitchSequenceBackend());

        assertEquals(1, process.getStatementNum());
        final CfgSwitchStatement result = (CfgSwitchStatement) process.getStatement(0);
        assertEquals(s, result.getCondition());
        // getExpression rebuilds the condition under which a case is taken. The test expects the
        // case at index 2 to be the one for s = 1, carrying that if's body.
        final Node taken = CfgUtils.getExpression((CfgCaseStatement) result.getStatement(2), result);
        assertEquals(Nodes.eq(s, NodeValue.newInteger(1)), taken);
        assertEquals(NodeValue.newInteger(1), right(result.getStatement(2).getStatement(0)));
    }

    private void checkRangedMerge(final boolean highFirst) {
        // Two switches on neighbouring slices of x: x(3:2) compared with "10", and x(1:0) with
        // "01". Merged, the condition is x(3:0) and the value is 2·4 + 1 = 9.
        final NodeVariable x = declare("x", DataType.bitVector(4), VariableType.INPUT_SIGNAL);
        final CfgSwitchStatement high = switchOf(Nodes.bvextract(NodeValue.newInteger(3), NodeValue.newInteger(2), x),
                caseOf(NodeValue.newBitVector(2, 2), block(a, NodeValue.newInteger(1))));
        final CfgSwitchStatement low = switchOf(Nodes.bvextract(NodeValue.newInteger(1), NodeValue.newInteger(0), x),
                caseOf(NodeValue.newBitVector(1, 2), block(a, NodeValue.newInteger(2))));
        // The same two switches are added in either order, to check that merging does not depend
        // on which slice comes first.
        process.add(highFirst ? high : low);
        process.add(highFirst ? low : high);

        run(CfgRangedSwitchBackend.NAME, new CfgRangedSwitchBackend());

        assertEquals(1, process.getStatementNum());
        final CfgSwitchStatement merged = (CfgSwitchStatement) process.getStatement(0);
        assertEquals(Nodes.bvextract(NodeValue.newInteger(3), NodeValue.newInteger(0), x), merged.getCondition());
        final CfgCaseStatement caseStatement = (CfgCaseStatement) merged.getStatement(0);
        // x(3:2) = "10" and x(1:0) = "01" is x = "1001", in either order of the switches.
        assertEquals(Collections.singleton(NodeValue.newBitVector(9, 4)), caseStatement.getValues());
        // The statements keep their program order.
        assertEquals(NodeValue.newInteger(highFirst ? 1 : 2), right(caseStatement.getStatement(0)));
    }

    @Test
    public void adjacentRangeSwitchesMergeHighFirst() {
        checkRangedMerge(true);
    }

    @Test
    public void adjacentRangeSwitchesMergeLowFirst() {
        checkRangedMerge(false);
    }

    @Test
    public void extractsOfOtherSignalsOrOneBitDoNotMerge() {
        final NodeVariable x = declare("x", DataType.bitVector(4), VariableType.INPUT_SIGNAL);
        final NodeVariable y = declare("y", DataType.bitVector(4), VariableType.INPUT_SIGNAL);
        // x(3:2) and y(1:0) border but are bits of two signals; x(1) and x(0) are single bits.
        process.add(switchOf(Nodes.bvextract(NodeValue.newInteger(3), NodeValue.newInteger(2), x),
                caseOf(NodeValue.newBitVector(2, 2), block(a, NodeValue.newInteger(1)))));
        process.add(switchOf(Nodes.bvextract(NodeValue.newInteger(1), NodeValue.newInteger(0), y),
                caseOf(NodeValue.newBitVector(1, 2), block(a, NodeValue.newInteger(2)))));
        // These two extract one bit each, x(1) and x(0), rather than a range of bits.
        process.add(switchOf(Nodes.bvextract(1, x), caseOf(NodeValue.newBitVector(1, 1), block(a, NodeValue.newInteger(3)))));
        process.add(switchOf(Nodes.bvextract(0, x), caseOf(NodeValue.newBitVector(0, 1), block(a, NodeValue.newInteger(4)))));

        run(CfgRangedSwitchBackend.NAME, new CfgRangedSwitchBackend());

        // No pair merges, so all 4 switches remain, with their conditions unchanged.
        assertEquals(4, process.getStatementNum());
        assertEquals(Nodes.bvextract(NodeValue.newInteger(3), NodeValue.newInteger(2), x),
                ((CfgSwitchStatement) process.getStatement(0)).getCondition());
        assertEquals(Nodes.bvextract(NodeValue.newInteger(1), NodeValue.newInteger(0), y),
                ((CfgSwitchStatement) process.getStatement(1)).getCondition());
    }

    @Test
    public void adjacentBlocksOfOneKindMerge() {
        // Two blocks assign the reg a and one assigns the signal s. The test expects the s block
        // to be non-blocking and so kept apart, while the two a blocks become one block of two
        // assignments.
        process.add(block(a, NodeValue.newInteger(1)));
        process.add(block(a, Nodes.add(a, NodeValue.newInteger(1))));
        process.add(block(s, a));

        run(CfgBlockSeqBackend.NAME, new CfgBlockSeqBackend());

        assertEquals(2, process.getStatementNum());
        assertEquals(2, ((CfgBlockStatement) process.getStatement(0)).getAssignments().size());
        assertFalse(((CfgBlockStatement) process.getStatement(1)).blocking());
    }

    @Test
    public void initialProcessBecomesInitialValues() {
        // The third argument, true, marks this process as the initial one that the pass folds into
        // initial values.
        final CfgProcess initial = new CfgProcess("init", new EventList(), true);
        initial.add(block(a, NodeValue.newInteger(5)));
        initial.add(block(s, Nodes.add(a, NodeValue.newInteger(1))));
        module.add(initial);

        // a := 5 is applied first, so s := a + 1 sees a = 5 and s starts at 6. The pass is
        // expected to remove the process, leaving only p in the module.
        run(CfgInitialProcessBackend.NAME, new CfgInitialProcessBackend());

        assertEquals(Collections.singletonList(process), module.getProcesses());
        assertEquals(NodeValue.newInteger(5), module.getDeclaration(a).getInitialValue());
        assertEquals(NodeValue.newInteger(6), module.getDeclaration(s).getInitialValue());
    }

    @Test
    public void initialArrayElementsComputedFromOtherValues() {
        // A map-typed variable whose elements are assigned one by one through a RangedVariable
        // with an index.
        final NodeVariable arr = declare("arr", DataType.map(DataType.INTEGER, DataType.INTEGER), VariableType.REG);
        final CfgProcess initial = new CfgProcess("init", new EventList(), true);
        initial.add(block(a, NodeValue.newInteger(5)));
        initial.add(new CfgBlockStatement(new Assignment(new RangedVariable(arr,
                Collections.singletonList(NodeValue.newInteger(0)), null), NodeValue.newInteger(7)), true));
        initial.add(new CfgBlockStatement(new Assignment(new RangedVariable(arr,
                Collections.singletonList(NodeValue.newInteger(1)), null), Nodes.add(a, NodeValue.newInteger(1))), true));
        module.add(initial);

        run(CfgInitialProcessBackend.NAME, new CfgInitialProcessBackend());

        final NodeValue value = (NodeValue) module.getDeclaration(arr).getInitialValue();
        // The initial value is a map value compared on raw data. arr(1) = a + 1 = 6, using a's
        // initial value of 5.
        assertEquals(NodeValue.newInteger(7).getData(), value.getMap().get(NodeValue.newInteger(0).getData()));
        assertEquals(NodeValue.newInteger(6).getData(), value.getMap().get(NodeValue.newInteger(1).getData()));
    }

    @Test
    public void weakestPreconditionFollowsTheBlockingKind() {
        final NodeVariable b = declare("b", DataType.INTEGER, VariableType.REG);
        // The swap block is non-blocking, so both right sides read the old values. The copy block
        // is blocking, so b := a reads the a that was just assigned.
        final CfgBlockStatement swap = new CfgBlockStatement(new Assignment(a, b), false);
        swap.addAssignments(Collections.singletonList(new Assignment(b, a)));
        final CfgBlockStatement copy = new CfgBlockStatement(new Assignment(a, b), true);
        copy.addAssignments(Collections.singletonList(new Assignment(b, a)));
        final Node post = Nodes.eq(b, NodeValue.newInteger(1));

        // Through the swap, b = 1 after the block needs old a = 1 before it. Through the copy, b
        // ends as old b, so the postcondition is unchanged.
        assertEquals(Nodes.eq(a, NodeValue.newInteger(1)), CfgUtils.getWeakestPreCondition(post, swap));
        assertEquals(post, CfgUtils.getWeakestPreCondition(post, copy));
    }
}
