package ru.galrivex.retrascope.engine.cfg.transformer.gadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.Graph;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.Arguments;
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
 * The CFG to GADD engine on a parsed design and on hand-built models: a clocked process, a
 * process with two waits and a wait inside an if.
 */
public class CfgGaddTransformerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final CfgModel model = new CfgModel();
    private final CfgModule module = new CfgModule("top");
    private final NodeVariable clk = declare("clk", 1, VariableType.INPUT_SIGNAL);
    private final NodeVariable x = declare("x", 1, VariableType.INPUT_SIGNAL);
    private final NodeVariable d = declare("d", 8, VariableType.INPUT_SIGNAL);
    private final NodeVariable q = declare("q", 8, VariableType.SIGNAL);
    private final NodeVariable a = declare("a", 2, VariableType.OUTPUT_SIGNAL);

    public CfgGaddTransformerTest() {
        model.addModule(module);
    }

    private NodeVariable declare(final String name, final int size, final VariableType kind) {
        final NodeVariable variable = new NodeVariable(name, DataType.bitVector(size));
        variable.setUserData(new VariableDescriptor(kind));
        module.declareVariable(variable);
        return variable;
    }

    private static NodeValue bv(final int value, final int size) {
        return NodeValue.newBitVector(value, size);
    }

    private EventList clockEvents() {
        final EventList events = new EventList();
        events.add(new Event(new RangedVariable(clk)));
        return events;
    }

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

    private CfgProcess process(final String name, final EventList events, final Statement... body) {
        final CfgProcess process = new CfgProcess(name, events, false);
        process.addAll(Arrays.asList(body));
        module.add(process);
        return process;
    }

    private GaddModel run() {
        final Map<EntityType, Entity> inputs = new HashMap<>();
        inputs.put(CfgModel.TYPE, model);
        return (GaddModel) new CfgGaddTransformer().start(inputs);
    }

    private static ModuleProcess find(final GaddModel gadd, final String name) {
        for (final ModuleProcess process : gadd.getProcessPhaseMap().keySet()) {
            if (process.getName().equals(name)) {
                return process;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Checks that the statement is the block assigning the phase variable the phase.
     */
    private static void assertPhaseBlock(final Statement statement, final String phaseVar, final int phase) {
        assertTrue(statement instanceof CfgBlockStatement);
        final Assignment assignment = ((CfgBlockStatement) statement).getAssignments().get(0);
        assertEquals(phaseVar, assignment.getVariable().getName());
        assertEquals(bv(phase, 2), assignment.getRight());
    }

    private static boolean hasEdge(final Graph<Phase, PhaseSeqEdge> graph, final int from, final int to) {
        return graph.findEdge(new Phase(from), new Phase(to)) != null;
    }

    @Test
    public void clockedProcessAndProcessWithWaits() {
        process("reg", clockEvents(), switchOf(rising(),
                caseOf(new CfgCaseStatement(clockEvents(), Nodes.TRUE), new CfgBlockStatement(q, d)),
                new CfgCaseStatement(Nodes.FALSE)));
        final CfgProcess original = process("seq", new EventList(),
                new CfgBlockStatement(a, bv(0, 2)),
                new CfgWaitStatement(clockEvents(), rising()),
                new CfgBlockStatement(a, bv(1, 2)),
                new CfgWaitStatement(clockEvents(), rising()),
                new CfgBlockStatement(a, bv(2, 2)));

        final GaddModel gadd = run();
        assertFalse(((CfgProcess) find(gadd, "seq")).isConcurrent());

        // The input model is left as it is.
        assertEquals(5, original.getStatementNum());
        assertFalse(original.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME));
        assertEquals(clk, gadd.getClock("top"));
        assertTrue(gadd.hasClock("top"));

        // The clocked process stays as it is, with the one-phase graph.
        final ModuleProcess reg = find(gadd, "reg");
        assertFalse(reg.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME));
        assertTrue(reg.getStatement(0) instanceof CfgSwitchStatement);
        assertTrue(hasEdge(gadd.getProcessPhaseMap().get(reg), 0, 0));

        final ModuleProcess seq = find(gadd, "seq");
        final String phaseVar = seq.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME);
        assertEquals("seq_phase", phaseVar);
        assertEquals(DataType.bitVector(2), ((CfgModule) seq.getParent()).getVariable(phaseVar).getDataType());
        assertTrue(seq.hasEvent(clk));
        assertEquals(1, seq.getStatementNum());

        final CfgSwitchStatement phaseSwitch = (CfgSwitchStatement) seq.getStatement(0);
        assertTrue(phaseSwitch.hasMetaInfo(MetaInfoType.TOOL_ADDED));
        assertEquals(phaseVar, ((NodeVariable) phaseSwitch.getCondition()).getName());
        assertEquals(3, phaseSwitch.getStatementNum());

        for (int phase = 0; phase < 3; phase++) {
            final CfgCaseStatement phaseCase = (CfgCaseStatement) phaseSwitch.getStatement(phase);
            assertFalse(phaseCase.isDefault());
            assertTrue(phaseCase.hasMetaInfo(MetaInfoType.TOOL_ADDED));
            assertEquals(Collections.singleton(bv(phase, 2)), phaseCase.getValues());
        }

        // Phase 0 runs to the first wait.
        final CfgCaseStatement start = (CfgCaseStatement) phaseSwitch.getStatement(0);
        assertEquals(2, start.getStatementNum());
        assertEquals(bv(0, 2), ((CfgBlockStatement) start.getStatement(0)).getAssignments().get(0).getRight());
        assertPhaseBlock(start.getStatement(1), phaseVar, 1);

        // Phase 2 waits for the rising clock: then it runs to the end of the body, else it stays.
        final CfgCaseStatement last = (CfgCaseStatement) phaseSwitch.getStatement(2);
        assertTrue(last.hasEvents());
        assertTrue(last.getStatement(0) instanceof CfgWaitStatement);
        final CfgSwitchStatement condition = (CfgSwitchStatement) last.getStatement(1);
        assertEquals(rising(), condition.getCondition());
        final CfgCaseStatement resume = (CfgCaseStatement) condition.getStatement(0);
        assertEquals(bv(2, 2), ((CfgBlockStatement) resume.getStatement(0)).getAssignments().get(0).getRight());
        assertPhaseBlock(resume.getStatement(1), phaseVar, 0);
        assertPhaseBlock(condition.getStatement(1).getStatement(0), phaseVar, 2);

        final Graph<Phase, PhaseSeqEdge> graph = gadd.getProcessPhaseMap().get(seq);
        assertEquals(3, graph.getVertexCount());
        assertEquals(5, graph.getEdgeCount());
        assertTrue(hasEdge(graph, 0, 1) && hasEdge(graph, 1, 1) && hasEdge(graph, 1, 2)
                && hasEdge(graph, 2, 2) && hasEdge(graph, 2, 0));
    }

    @Test
    public void waitInsideIf() {
        process("p", new EventList(),
                switchOf(Nodes.eq(x, bv(1, 1)),
                        caseOf(new CfgCaseStatement(Nodes.TRUE), new CfgWaitStatement(clockEvents())),
                        new CfgCaseStatement(Nodes.FALSE)),
                new CfgBlockStatement(q, d));

        final GaddModel gadd = run();
        final ModuleProcess p = find(gadd, "p");
        final String phaseVar = p.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME);
        final CfgSwitchStatement phaseSwitch = (CfgSwitchStatement) p.getStatement(0);
        assertEquals(2, phaseSwitch.getStatementNum());

        // Phase 0: the if, with the code after it copied into the case that does not wait.
        final CfgSwitchStatement ifCopy = (CfgSwitchStatement) phaseSwitch.getStatement(0).getStatement(0);
        assertEquals(1, ifCopy.getStatement(0).getStatementNum());
        assertEquals(2, ifCopy.getStatement(1).getStatementNum());
        assertEquals(q, ((CfgBlockStatement) ifCopy.getStatement(1).getStatement(0))
                .getAssignments().get(0).getVariable());
        assertEquals(phaseVar, ((CfgBlockStatement) ifCopy.getStatement(0).getStatement(0))
                .getAssignments().get(0).getVariable().getName());

        // Phase 1 (a wait without condition): the rest of the body, then phase 0.
        final CfgCaseStatement resumed = (CfgCaseStatement) phaseSwitch.getStatement(1);
        assertEquals(3, resumed.getStatementNum());
        assertEquals(q, ((CfgBlockStatement) resumed.getStatement(1)).getAssignments().get(0).getVariable());

        final Graph<Phase, PhaseSeqEdge> graph = gadd.getProcessPhaseMap().get(p);
        assertTrue(hasEdge(graph, 0, 1) && hasEdge(graph, 0, 0) && hasEdge(graph, 1, 0));
        assertEquals(3, graph.getEdgeCount());
    }

    /**
     * A parsed design with a clocked process, a process with two waits and a concurrent
     * assignment.
     */
    @Test
    public void parsedDesign() throws Exception {
        final File file = folder.newFile("design.vhd");
        Files.write(file.toPath(), String.join("\n",
                "library ieee; use ieee.std_logic_1164.all;",
                "entity design is port (clk, x : in std_logic; q : out std_logic;",
                "  a : out std_logic_vector(1 downto 0)); end entity;",
                "architecture rtl of design is signal r : std_logic := '0'; begin",
                "  reg : process (clk) begin if rising_edge(clk) then r <= x; end if; end process;",
                "  seq : process begin",
                "    a <= \"00\"; wait until rising_edge(clk);",
                "    a <= \"01\"; wait until rising_edge(clk);",
                "    a <= \"10\";",
                "  end process;",
                "  q <= r;",
                "end architecture;").getBytes(StandardCharsets.UTF_8));

        final String[] commandLine = {file.getPath()};
        final Map<EntityType, Entity> inputs = new HashMap<>();
        inputs.put(Arguments.TYPE, new Arguments(commandLine, new DefaultParser().parse(new Options(), commandLine)));
        inputs.put(CfgModel.TYPE, new VhdlParserEngine().start(inputs));
        final GaddModel gadd = (GaddModel) new CfgGaddTransformer().start(inputs);

        assertEquals("clk", gadd.getClock("design").getName());
        assertEquals(3, gadd.getProcessPhaseMap().size());

        final ModuleProcess reg = find(gadd, "reg");
        assertFalse(reg.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME));
        assertEquals(1, gadd.getProcessPhaseMap().get(reg).getVertexCount());

        final ModuleProcess seq = find(gadd, "seq");
        final CfgSwitchStatement phaseSwitch = (CfgSwitchStatement) seq.getStatement(0);
        assertEquals(seq.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME),
                ((NodeVariable) phaseSwitch.getCondition()).getName());
        assertEquals(3, phaseSwitch.getStatementNum());
        assertPhaseBlock(phaseSwitch.getStatement(0).getStatement(1), "seq_phase", 1);

        final Graph<Phase, PhaseSeqEdge> graph = gadd.getProcessPhaseMap().get(seq);
        assertEquals(5, graph.getEdgeCount());
        assertTrue(hasEdge(graph, 0, 1) && hasEdge(graph, 1, 2) && hasEdge(graph, 2, 0));
    }

    @Test(expected = RetrascopeException.class)
    public void waitInsideLoopIsRejected() {
        final CfgLoopStatement loop = new CfgLoopStatement(CfgLoopStatement.Type.FOREVER, Nodes.TRUE, null, null);
        loop.add(new CfgWaitStatement(clockEvents()));
        process("p", new EventList(), loop);
        run();
    }
}
