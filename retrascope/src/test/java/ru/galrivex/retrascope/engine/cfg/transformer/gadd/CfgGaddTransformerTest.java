/*
 * Builds CFG models by hand, or parses one from a VHDL resource, runs the CFG-to-GADD engine on
 * them and inspects what it returns: the module clock, the phase graph of each process and the
 * rewritten process bodies. Each test instance starts with an empty model holding one module, top,
 * into which the field initializers declare five bit-vector variables; the helpers add processes
 * to that same module. Checks reach the code of a phase through level, which reads the switch at
 * the head of a process, and compare assignments as strings collected by actions.
 */
package ru.galrivex.retrascope.engine.cfg.transformer.gadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.Graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.Chain;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgLoopStatement;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgWaitStatement;
import ru.galrivex.retrascope.model.gadd.GaddModel;
import ru.galrivex.retrascope.model.gadd.Phase;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;

/**
 * The CFG to GADD engine on a parsed design and on hand-built models: a clocked process and a
 * concurrent assignment, joined blocks, a process with two waits and a wait inside an if.
 */
public class CfgGaddTransformerTest {
    private final CfgModel model = new CfgModel();
    /**
     * This must come before the variables below, because their initializers call declare and write
     * into this module; Java runs field initializers in textual order.
     */
    private final CfgModule module = new CfgModule("top");
    /**
     * Widths: clk and x are one bit, d and q are eight bits, and a is two bits. This is why the
     * tests build literals such as bv(1, 1) for clk and bv(1, 2) for a.
     */
    private final NodeVariable clk = declare("clk", 1, VariableType.INPUT_SIGNAL);
    private final NodeVariable x = declare("x", 1, VariableType.INPUT_SIGNAL);
    private final NodeVariable d = declare("d", 8, VariableType.INPUT_SIGNAL);
    private final NodeVariable q = declare("q", 8, VariableType.SIGNAL);
    private final NodeVariable a = declare("a", 2, VariableType.OUTPUT_SIGNAL);

    public CfgGaddTransformerTest() {
        model.addModule(module);
    }

    /**
     * Creates the variable as a bit vector of the given width and tags it with a descriptor of its
     * kind. It then declares the variable in the module and returns the node that statements and
     * expected values refer to.
     */
    private NodeVariable declare(final String name, final int size, final VariableType kind) {
        final NodeVariable variable = new NodeVariable(name, DataType.bitVector(size));
        variable.setUserData(new VariableDescriptor(kind));
        module.declareVariable(variable);
        return variable;
    }

    private static NodeValue bv(final int value, final int size) {
        return NodeValue.newBitVector(value, size);
    }

    /**
     * Each call builds a new list holding one event on clk, so processes and cases never share a
     * list.
     */
    private EventList clockEvents() {
        final EventList events = new EventList();
        events.add(new Event(new RangedVariable(clk)));
        return events;
    }

    /**
     * The condition clk = '1'. It is used both in the input models and as the expected condition
     * of the switches the engine produces, where assertEquals compares the nodes by equals.
     */
    private Node rising() {
        return Nodes.eq(clk, bv(1, 1));
    }

    private static CfgCaseStatement caseOf(final CfgCaseStatement caseStatement, final Statement... body) {
        caseStatement.addAll(Arrays.asList(body));
        return caseStatement;
    }

    private static CfgSwitchStatement switchOf(final Node condition, final CfgCaseStatement... cases) {
        final CfgSwitchStatement switchStatement = new CfgSwitchStatement(condition);
        switchStatement.addAll(Arrays.asList(cases));
        return switchStatement;
    }

    /**
     * The process is added to the module as well as returned, so it is part of the model that run
     * hands to the engine.
     */
    private CfgProcess process(final String name, final EventList events, final Statement... body) {
        final CfgProcess process = new CfgProcess(name, events, false);
        process.addAll(Arrays.asList(body));
        module.add(process);
        return process;
    }

    /**
     * The engine gets a map whose only entry is the CFG model, and its output is cast to
     * GaddModel.
     */
    private GaddModel run() {
        final Map<EntityType, Entity> inputs = new HashMap<>();
        inputs.put(CfgModel.TYPE, model);
        return (GaddModel) new CfgGaddTransformer().start(inputs);
    }

    private static boolean hasEdge(final Graph<Phase, PhaseSeqEdge> graph, final int from, final int to) {
        // New Phase objects stand in for the graph's vertices here, so the lookup depends on Phase
        // equality by number.
        return graph.findEdge(new Phase(from), new Phase(to)) != null;
    }

    /**
     * @return the statement of the phase case of the process that has the value.
     */
    private static Statement level(final ModuleProcess process, final int phase) {
        // The statement at index 0 of a transformed process is taken to be the phase switch; each
        // of its children is cast to a case.
        final Statement phaseSwitch = process.getStatement(0);
        for (int i = 0; i < phaseSwitch.getStatementNum(); i++) {
            final CfgCaseStatement phaseCase = (CfgCaseStatement) phaseSwitch.getStatement(i);
            for (final NodeValue value : phaseCase.getValues()) {
                // Case values are read as unsigned bit vectors. For example, #b10 gives 2 and #b11
                // gives 3. A case listing several values matches each of them, which is how two
                // phases can reach one statement.
                if (value.getBitVector().bigIntegerValue(false).intValue() == phase) {
                    return phaseCase.getStatement(0);
                }
            }
        }
        // The missing phase number becomes the assertion message.
        throw new AssertionError(phase);
    }

    /**
     * @return the assignments of every block of the statement and below, without those of the
     * phase variable.
     */
    private static Set<String> actions(final Statement statement, final String phaseVar) {
        // The LinkedHashSet keeps the order in which lists are first met and drops repeated lists.
        // Two blocks with the same assignments therefore count once.
        final Set<String> result = new LinkedHashSet<>();
        if (statement instanceof CfgBlockStatement) {
            final List<Assignment> assignments = new ArrayList<>();
            for (final Assignment assignment : ((CfgBlockStatement) statement).getAssignments()) {
                // With a null phaseVar, equals(null) is false, so every assignment is kept
                // (parsedDesign relies on this). A block whose only assignment is to the phase
                // variable adds "[]".
                if (!assignment.getVariable().getName().equals(phaseVar)) {
                    assignments.add(assignment);
                }
            }
            result.add(assignments.toString());
        }
        for (int i = 0; i < statement.getStatementNum(); i++) {
            result.addAll(actions(statement.getStatement(i), phaseVar));
        }
        return result;
    }

    @Test
    public void clockedProcessGetsOneLevelPerPhase() {
        // The input is a clocked register: on a rising clk, q := d; the false case is empty. The
        // next process is a plain assignment with no events.
        final CfgProcess original = process("reg", clockEvents(), switchOf(rising(),
                caseOf(new CfgCaseStatement(clockEvents(), Nodes.TRUE), new CfgBlockStatement(q, d)),
                new CfgCaseStatement(Nodes.FALSE)));
        process("comb", new EventList(), new CfgBlockStatement(a, bv(1, 2)));

        final GaddModel gadd = run();
        assertEquals(clk, gadd.getClock("top"));
        // The input model is left as it is.
        assertTrue(original.getStatement(0) instanceof CfgSwitchStatement);
        assertFalse(original.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME));

        // A concurrent assignment stays as it is, with the one-phase graph.
        final ModuleProcess comb = Chain.process(gadd.getProcessPhaseMap().keySet(), "comb");
        assertTrue(((CfgProcess) comb).isConcurrent());
        assertFalse(comb.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME));
        assertTrue(hasEdge(gadd.getProcessPhaseMap().get(comb), 0, 0));

        final ModuleProcess reg = Chain.process(gadd.getProcessPhaseMap().keySet(), "reg");
        assertFalse(((CfgProcess) reg).isConcurrent());
        assertEquals("reg_phase", reg.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME));
        final CfgSwitchStatement phaseSwitch = (CfgSwitchStatement) reg.getStatement(0);
        assertTrue(phaseSwitch.hasMetaInfo(MetaInfoType.TOOL_ADDED));
        // Four phases, numbered 0 to 3, fit a two-bit selector.
        assertEquals(DataType.bitVector(2), phaseSwitch.getCondition().getDataType());
        // There are only three cases for four phases, because phases 2 and 3 share one case, as
        // checked below.
        assertEquals(3, phaseSwitch.getStatementNum());

        // Phase 0 only moves to phase 1; phase 1 is the if, each case one block with its phase;
        // the last case takes both back to phase 0.
        assertEquals("[reg_phase := #b01]", ((CfgBlockStatement) level(reg, 0)).getAssignments().toString());
        final CfgSwitchStatement edge = (CfgSwitchStatement) level(reg, 1);
        assertEquals(rising(), edge.getCondition());
        assertTrue(((CfgCaseStatement) edge.getStatement(0)).hasEvents());
        // The true case keeps its q := d and appends the move to phase 2. The empty false case
        // gets a block that only moves to phase 3.
        assertEquals("[q := d, reg_phase := #b10]",
                ((CfgBlockStatement) edge.getStatement(0).getStatement(0)).getAssignments().toString());
        assertEquals("[reg_phase := #b11]",
                ((CfgBlockStatement) edge.getStatement(1).getStatement(0)).getAssignments().toString());
        assertEquals(level(reg, 2), level(reg, 3));
        assertEquals("[reg_phase := #b00]", ((CfgBlockStatement) level(reg, 2)).getAssignments().toString());

        final Graph<Phase, PhaseSeqEdge> graph = gadd.getProcessPhaseMap().get(reg);
        // The five edges are 0→1, 1→2, 1→3, 2→0 and 3→0, one for each phase assignment above.
        assertEquals(5, graph.getEdgeCount());
        assertTrue(hasEdge(graph, 0, 1) && hasEdge(graph, 1, 2) && hasEdge(graph, 1, 3)
                && hasEdge(graph, 2, 0) && hasEdge(graph, 3, 0));
    }

    @Test
    public void blocksOfOneKindAreJoinedWithTheValuesBeforeThem() {
        // v is a REG, unlike the signals declared in the fields.
        final NodeVariable v = declare("v", 8, VariableType.REG);
        process("p", new EventList(), new CfgBlockStatement(v, d), new CfgBlockStatement(v, Nodes.add(v, d)),
                new CfgBlockStatement(q, v));

        final ModuleProcess p = Chain.process(run().getProcessPhaseMap().keySet(), "p");
        // The second block reads v after the first has set it to d. Substituting gives v := d + d
        // in a single block. The block q := v stays in a level of its own, at phase 2.
        assertEquals("[v := " + Nodes.add(d, d) + ", p_phase := #b10]",
                ((CfgBlockStatement) level(p, 1)).getAssignments().toString());
        assertEquals("[q := v, p_phase := #b11]", ((CfgBlockStatement) level(p, 2)).getAssignments().toString());
    }

    @Test
    public void processWithWaits() {
        // The body is a := 0, wait for a rising clk, a := 1, wait again, a := 2.
        final CfgProcess original = process("seq", new EventList(),
                new CfgBlockStatement(a, bv(0, 2)),
                new CfgWaitStatement(clockEvents(), rising()),
                new CfgBlockStatement(a, bv(1, 2)),
                new CfgWaitStatement(clockEvents(), rising()),
                new CfgBlockStatement(a, bv(2, 2)));

        final GaddModel gadd = run();
        // The input process still has its five statements, so the engine worked on a copy.
        assertEquals(5, original.getStatementNum());
        final ModuleProcess seq = Chain.process(gadd.getProcessPhaseMap().keySet(), "seq");
        assertTrue(seq.hasEvent(clk));
        final CfgModule top = (CfgModule) seq.getParent();
        // The engine declares a selector named seq_wait in the process's module, starting at 0.
        // Three resting points (the start and two waits) fit in two bits.
        final NodeVariable waitVar = top.getVariable("seq_wait");
        assertEquals(bv(0, 2), top.getDeclaration(waitVar).getInitialValue());

        // Phase 1 switches on the wait the process rests at: 0 is the start of the body.
        final CfgSwitchStatement waits = (CfgSwitchStatement) level(seq, 1);
        assertEquals(waitVar, waits.getCondition());
        assertFalse(waits.hasMetaInfo(MetaInfoType.TOOL_ADDED));
        // One case for the start and one for each of the two waits.
        assertEquals(3, waits.getStatementNum());
        assertEquals(Collections.singleton("[a := #b00, seq_wait := #b01]"),
                actions(waits.getStatement(0), "seq_phase"));

        // At a wait, the process goes on when the clock rises and stays otherwise; after the last
        // wait it runs through the start of the body again, up to the first wait.
        for (int k = 1; k <= 2; k++) {
            // The first assignment of case k's first block gives the phase where the process rests
            // at wait k. That phase is looked up with level.
            final Node entry = ((CfgBlockStatement) waits.getStatement(k).getStatement(0)).getAssignments().get(0)
                    .getRight();
            final Statement resting = level(seq, ((NodeValue) entry).getBitVector().bigIntegerValue(false).intValue());
            assertEquals(rising(), ((CfgSwitchStatement) resting).getCondition());
            assertTrue(((CfgCaseStatement) resting.getStatement(0)).hasEvents());
            // Without a rising clk, the process only keeps its phase, so the second case collects
            // "[]".
            assertEquals(Collections.singleton("[]"), actions(resting.getStatement(1), "seq_phase"));
        }
        final Set<String> actions = actions(seq, "seq_phase");
        assertTrue(actions.toString(), actions.contains("[a := #b01, seq_wait := #b10]"));
        assertTrue(actions.toString(), actions.contains("[a := #b00, seq_wait := #b01]"));
        // After the second wait, a := 2 is followed in the same pass by the body's start, which
        // sets a := 0. No block may therefore pair a := #b10 with a return to the first wait.
        assertFalse(actions.toString(), actions.contains("[a := #b10, seq_wait := #b01]"));
    }

    @Test
    public void pathWithoutWaitRestsAtTheStart() {
        // The input is: if x = '1', wait on clk with no condition; then q := d. The path with x =
        // '0' meets no wait.
        process("p", new EventList(),
                switchOf(Nodes.eq(x, bv(1, 1)),
                        caseOf(new CfgCaseStatement(Nodes.TRUE), new CfgWaitStatement(clockEvents())),
                        new CfgCaseStatement(Nodes.FALSE)),
                new CfgBlockStatement(q, d));

        final ModuleProcess p = Chain.process(run().getProcessPhaseMap().keySet(), "p");
        final Set<String> actions = actions(p, "p_phase");
        // A single wait makes p_wait one bit wide, with 0 for the start and 1 for the wait.
        assertTrue(actions.toString(), actions.contains("[p_wait := #b1]"));
        assertTrue(actions.toString(), actions.contains("[q := d, p_wait := #b0]"));
        // The wait without condition resumes with the code after it.
        final CfgCaseStatement resumed = (CfgCaseStatement) ((CfgSwitchStatement) level(p, 1)).getStatement(1);
        assertTrue(resumed.hasEvents());
        assertEquals("[q := d]", actions(resumed, "p_phase").iterator().next());
    }

    /**
     * waits.vhd: a clocked process, a process with two waits and a concurrent assignment.
     */
    @Test
    public void parsedDesign() throws Exception {
        final GaddModel gadd = (GaddModel) Chain.run("waits.vhd", Arrays.asList(new VhdlParserEngine(),
                new CfgGaddTransformer())).get(GaddModel.TYPE);

        assertEquals("clk", gadd.getClock("design").getName());
        // The three processes are reg, seq and the concurrent assignment.
        assertEquals(3, gadd.getProcessPhaseMap().size());

        final ModuleProcess reg = Chain.process(gadd.getProcessPhaseMap().keySet(), "reg");
        assertEquals("reg_phase", reg.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME));
        assertEquals(4, gadd.getProcessPhaseMap().get(reg).getVertexCount());
        assertTrue(actions(reg, "reg_phase").contains("[r := x]"));

        final ModuleProcess seq = Chain.process(gadd.getProcessPhaseMap().keySet(), "seq");
        final Set<String> actions = actions(seq, "seq_phase");
        assertTrue(actions.toString(), actions.contains("[a := #b00, seq_wait := #b01]"));
        assertTrue(actions.toString(), actions.contains("[a := #b01, seq_wait := #b10]"));

        int concurrent = 0;
        for (final ModuleProcess process : gadd.getProcessPhaseMap().keySet()) {
            if (((CfgProcess) process).isConcurrent()) {
                concurrent++;
                // The phase variable is null here, so nothing is filtered. The first block of the
                // concurrent process must be exactly q := r.
                assertEquals("[q := r]", actions(process, null).iterator().next());
            }
        }
        assertEquals(1, concurrent);
    }

    @Test(expected = RetrascopeException.class)
    public void waitInsideLoopIsRejected() {
        // A loop that never ends and holds a wait; running the engine on it must throw
        // RetrascopeException.
        final CfgLoopStatement loop = new CfgLoopStatement(CfgLoopStatement.Type.FOREVER, Nodes.TRUE, null, null);
        loop.add(new CfgWaitStatement(clockEvents()));
        process("p", new EventList(), loop);
        run();
    }
}
