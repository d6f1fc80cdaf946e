/*
 * Builds small CFG models by hand with the helpers (declare, block, caseOf, sequential), wraps
 * each in a GaddModel and runs GaddHlddTransformer on it through transform with parsed
 * command-line options. The resulting HLDDs are looked up per process by variable name (hldd) or
 * summarised as a sorted name set (names), so one comparison checks which HLDDs exist and which
 * are immediate. In formula-based mode there are no phase HLDDs to inspect, so assertNext asks the
 * solver whether a process invariant forces a given next value. One test instead runs design.vhd
 * through the whole chain from the VHDL parser.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.hldd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.Chain;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.CfgGaddTransformer;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgModel;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.gadd.GaddModel;
import ru.galrivex.retrascope.model.hldd.Hldd;
import ru.galrivex.retrascope.model.hldd.HlddConditionNode;
import ru.galrivex.retrascope.model.hldd.HlddEdge;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.model.hldd.HlddModule;
import ru.galrivex.retrascope.model.hldd.HlddProcess;
import ru.galrivex.retrascope.model.hldd.HlddTerminalNode;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;
import ru.galrivex.retrascope.util.SolverUtils;

/**
 * The GADD -> HLDD transformer on small hand-built GADD models (a switch on the phase variable
 * whose cases end by assigning the next phase; a process of one block is concurrent) and on a
 * parsed design.
 */
public class GaddHlddTransformerTest {

    /**
     * Creates a bit-vector variable of the given width and stores a VariableDescriptor of the kind
     * as its user data, before declaring it. The inputs here pass null as init and so are declared
     * without an initial value.
     */
    private static NodeVariable declare(final Module module, final String name, final int width,
                                        final VariableType kind, final Node init) {
        final NodeVariable variable = new NodeVariable(name, DataType.bitVector(width));
        variable.setUserData(new VariableDescriptor(kind));
        module.declareVariable(variable, init);
        return variable;
    }

    private static NodeValue bv(final int value, final int width) {
        return NodeValue.newBitVector(value, width);
    }

    /**
     * The optional arguments are read in pairs (variable, value), so their count must be even.
     * Each pair is added as its own assignment after the first, in order: block(ph, bv(2, 3), c,
     * bv(0, 4)) assigns ph := 2, then c := 0.
     */
    private static CfgBlockStatement block(final NodeVariable variable, final Node value, final Object... more) {
        final CfgBlockStatement block = new CfgBlockStatement(variable, value);
        for (int i = 0; i < more.length; i += 2) {
            block.addAssignments(Arrays.asList(new Assignment((NodeVariable) more[i], (Node) more[i + 1])));
        }
        return block;
    }

    private static CfgCaseStatement caseOf(final NodeValue value, final CfgBlockStatement... blocks) {
        // A null value builds the case with the boolean constructor; the tests use it as the
        // default branch of a switch, the one the path-condition test calls the default case.
        final CfgCaseStatement result = value == null ? new CfgCaseStatement(true) : new CfgCaseStatement(value);
        for (final CfgBlockStatement block : blocks) {
            result.add(block);
        }
        return result;
    }

    /** A sequential process: its phase variable and the given phase switch. */
    private static CfgProcess sequential(final Module module, final String name, final NodeVariable phase,
                                         final CfgCaseStatement... cases) {
        final CfgProcess process = new CfgProcess(name, new EventList(), false);
        // The phase variable's name is recorded as meta information, and the switch is marked as
        // tool-added. Process p5 of blockingIsDecidedPerModule is built without either, which is
        // what separates it from the phased processes.
        process.addMetaInfo(MetaInfoType.PHASE_VAR_NAME, phase.getName());
        final CfgSwitchStatement phaseSwitch = new CfgSwitchStatement(phase);
        phaseSwitch.addMetaInfo(MetaInfoType.TOOL_ADDED, Boolean.TRUE);
        for (final CfgCaseStatement phaseCase : cases) {
            phaseSwitch.add(phaseCase);
        }
        process.add(phaseSwitch);
        module.add(process);
        return process;
    }

    /**
     * Module top: inputs clk, rst, en; output q (4 bits) and y; signal t, never read. Process p:
     * phase 0 goes to phase 1; phase 1 resets q (rst = 1) or increments it, sets t := en and
     * goes to phase 0. Process comb: y := rst & en.
     */
    private static CfgModel counter() {
        final CfgModule module = new CfgModule("top");
        declare(module, "clk", 1, VariableType.INPUT_SIGNAL, null);
        final NodeVariable rst = declare(module, "rst", 1, VariableType.INPUT_SIGNAL, null);
        final NodeVariable en = declare(module, "en", 1, VariableType.INPUT_SIGNAL, null);
        final NodeVariable q = declare(module, "q", 4, VariableType.OUTPUT_SIGNAL, bv(0, 4));
        final NodeVariable y = declare(module, "y", 1, VariableType.OUTPUT_SIGNAL, null);
        final NodeVariable t = declare(module, "t", 1, VariableType.SIGNAL, null);
        // ph is a one-bit register starting at 0; it is the phase variable that sequential hands
        // to the process p.
        final NodeVariable ph = declare(module, "ph", 1, VariableType.REG, bv(0, 1));

        final CfgSwitchStatement reset = new CfgSwitchStatement(rst);
        reset.add(caseOf(bv(1, 1), block(q, bv(0, 4))));
        reset.add(caseOf(null, block(q, Nodes.add(q, bv(1, 4)))));
        // Phase 1 runs three statements in order: the nested switch on rst, then t := en, then ph
        // := 0, which returns the process to phase 0.
        final CfgCaseStatement run = caseOf(bv(1, 1));
        run.add(reset);
        run.add(block(t, en));
        run.add(block(ph, bv(0, 1)));
        sequential(module, "p", ph, caseOf(bv(0, 1), block(ph, bv(1, 1))), run);

        // comb holds a single block and no phase switch. The class comment counts a process of one
        // block as concurrent.
        final CfgProcess comb = new CfgProcess("comb", new EventList(), false);
        comb.add(block(y, Nodes.and(rst, en)));
        module.add(comb);

        final CfgModel model = new CfgModel();
        model.addModule(module);
        return model;
    }

    /**
     * The form the formula-based visitor reads: each case of a switch is one block that also
     * assigns the next phase. Phase 0 goes to phase 1; phase 1 resets c or increments it (phases
     * 2 and 3); phases 2 and 3 copy c to q (phase 4), and phase 4 goes back to 0.
     */
    private static CfgModel phased(final boolean withArray) {
        final CfgModule module = new CfgModule("top");
        final NodeVariable rst = declare(module, "rst", 1, VariableType.INPUT_SIGNAL, null);
        final NodeVariable q = declare(module, "q", 4, VariableType.OUTPUT_SIGNAL, bv(0, 4));
        final NodeVariable y = declare(module, "y", 1, VariableType.OUTPUT_SIGNAL, null);
        final NodeVariable c = declare(module, "c", 4, VariableType.SIGNAL, bv(0, 4));
        final NodeVariable ph = declare(module, "ph", 3, VariableType.REG, bv(0, 3));
        // The array is indexed by integer over the range 1 to 2. It is declared only when
        // withArray is set, but it is always built, so the reset block below can refer to it.
        final NodeVariable array = new NodeVariable("a", DataType.map(DataType.INTEGER, DataType.bitVector(4)));
        final VariableDescriptor descriptor = new VariableDescriptor(VariableType.SIGNAL);
        descriptor.setIndexRanges(Arrays.asList(new Range(NodeValue.newInteger(1), NodeValue.newInteger(2))));
        array.setUserData(descriptor);
        if (withArray) {
            module.declareVariable(array);
        }

        final CfgSwitchStatement reset = new CfgSwitchStatement(rst);
        // With the array, the reset branch also stores c at index 2 of a. The formula-based test
        // then expects one HLDD per element of the declared range.
        reset.add(caseOf(bv(1, 1), withArray
                ? block(ph, bv(2, 3), c, bv(0, 4), array, new NodeOperation(StandardOperation.STORE, array,
                        NodeValue.newInteger(2), c))
                : block(ph, bv(2, 3), c, bv(0, 4))));
        reset.add(caseOf(null, block(ph, bv(3, 3), c, Nodes.add(c, bv(1, 4)))));
        final CfgCaseStatement run = caseOf(bv(1, 3));
        run.add(reset);
        // One case covering both values 2 and 3, so both outcomes of the reset switch reach the
        // same copy block.
        final CfgCaseStatement copy = new CfgCaseStatement(Arrays.asList(bv(2, 3), bv(3, 3)));
        copy.add(block(ph, bv(4, 3), q, c));
        sequential(module, "p", ph, caseOf(bv(0, 3), block(ph, bv(1, 3))), run, copy,
                caseOf(bv(4, 3), block(ph, bv(0, 3))));

        final CfgProcess comb = new CfgProcess("comb", new EventList(), false);
        comb.add(block(y, Nodes.not(rst)));
        module.add(comb);

        final CfgModel model = new CfgModel();
        model.addModule(module);
        return model;
    }

    /**
     * The options pass through Chain.arguments and the CFG model goes into a GaddModel with two
     * empty maps. The transformer's result entity is then cast to HlddModel.
     */
    private static HlddModel transform(final CfgModel model, final String... args) throws Exception {
        final Map<EntityType, Entity> inputs = new HashMap<>();
        inputs.put(Arguments.TYPE, Chain.arguments(args));
        inputs.put(GaddModel.TYPE, new GaddModel(model, new HashMap<>(), new HashMap<>()));
        return (HlddModel) new GaddHlddTransformer().start(inputs);
    }

    /**
     * Returns null when the process has no HLDD for the variable; tests rely on this to check that
     * something was removed.
     */
    private static Hldd hldd(final HlddProcess process, final String variable) {
        for (final Hldd hldd : process.getHldds()) {
            if (hldd.getVariable().getName().equals(variable)) {
                return hldd;
            }
        }
        return null;
    }

    private static Set<String> names(final HlddProcess process) {
        final Set<String> names = new TreeSet<>();
        for (final Hldd hldd : process.getHldds()) {
            // An immediate HLDD gets a trailing "!", so guard0 made immediate appears as "guard0!"
            // in the sorted set.
            names.add(hldd.getVariable().getName() + (hldd.isImmediate() ? "!" : ""));
        }
        return names;
    }

    @Test
    public void defaultModeMakesOneHlddPerAssignedVariableAndGuard() throws Exception {
        final HlddModel model = transform(counter());
        final HlddProcess p = Chain.process(model, "p");
        // t appears because it is assigned and nothing removes it without --delete-unused. The
        // guards are immediate, while ph, q and t are not.
        assertEquals(new TreeSet<>(Arrays.asList("guard0!", "guard1!", "ph", "q", "t")), names(p));
        // q: one edge per value, under its path condition.
        final HlddConditionNode root = (HlddConditionNode) hldd(p, "q").getRootNode();
        assertFalse(root.hasCondition());
        assertEquals(2, root.getChildren().size());
        // The default case (increment) excludes the explicit one (reset): the edges never overlap.
        assertFalse(SolverUtils.isSat(Nodes.and(((HlddEdge) root.getChildren().get(0)).getExpressions().get(0),
                ((HlddEdge) root.getChildren().get(1)).getExpressions().get(0))));
        // The first guard's HLDD is a single terminal whose value is the phase variable ph itself.
        assertEquals(model.getModules().iterator().next().getVariable("ph"),
                ((HlddTerminalNode) hldd(p, "guard0").getRootNode()).getValue());
        assertEquals(new TreeSet<>(Arrays.asList("y")), names(Chain.process(model, "comb")));
        // The default mode gives the process no invariant; only the formula-based mode fills it
        // in.
        assertNull(p.getInvariant());
        // The analyzer records what the HLDDs use.
        final HlddModule module = (HlddModule) model.getModules().iterator().next();
        assertTrue(module.getUsedVariables().contains(module.getVariable("en")));
    }

    @Test
    public void variablesTakeTheirValueAtOnceSignalsAtTheNextStep() throws Exception {
        final CfgModule module = new CfgModule("top");
        final NodeVariable a = declare(module, "a", 1, VariableType.INPUT_SIGNAL, null);
        final NodeVariable v = declare(module, "v", 1, VariableType.REG, null);
        final NodeVariable s = declare(module, "s", 1, VariableType.SIGNAL, null);
        final NodeVariable t = declare(module, "t", 1, VariableType.SIGNAL, null);
        final CfgProcess process = new CfgProcess("p", new EventList(), false);
        // The assignments run in order: v := a, v := not v, s := v, t := s. v is a register and
        // takes each value at once, so it ends at not a, and s reads that updated v. t reads s
        // before s changes, so its HLDD gives s, not not a.
        process.add(block(v, a, v, Nodes.not(v), s, v, t, s));
        module.add(process);
        final CfgModel model = new CfgModel();
        model.addModule(module);

        final HlddProcess p = Chain.process(transform(model), "p");
        assertEquals(Nodes.not(a), value(hldd(p, "v")));
        assertEquals(Nodes.not(a), value(hldd(p, "s")));
        assertEquals(s, value(hldd(p, "t")));
    }

    private static Node value(final Hldd hldd) {
        // Follows the first edge of the root to its first terminal, which is the single value of a
        // one-branch HLDD.
        final HlddConditionNode root = (HlddConditionNode) hldd.getRootNode();
        return ((HlddTerminalNode) root.getChildren().get(0).getChildren().get(0)).getValue();
    }

    @Test
    public void deleteUnusedRemovesWhatIsNeverRead() throws Exception {
        final Module kept = transform(counter()).getModules().iterator().next();
        assertTrue(kept.declares("t"));

        // t is written but never read, so --delete-unused drops both its declaration and its HLDD.
        // The guards, ph and q stay.
        final HlddModel model = transform(counter(), "--delete-unused");
        final Module module = model.getModules().iterator().next();
        assertFalse(module.declares("t"));
        assertNull(hldd(Chain.process(model, "p"), "t"));
        // Inputs and outputs stay, read or not.
        for (final String name : Arrays.asList("clk", "rst", "en", "q", "y", "ph")) {
            assertTrue(name, module.declares(name));
        }
        assertEquals(new TreeSet<>(Arrays.asList("guard0!", "guard1!", "ph", "q")), names(Chain.process(model, "p")));
    }

    @Test
    public void blockingIsDecidedPerModule() throws Exception {
        final CfgModel model = new CfgModel();
        final CfgModule twoProcesses = new CfgModule("a");
        final CfgModule oneProcess = new CfgModule("b");
        // p1 and p2 go into module a and p3 alone into module b. Each gets its own phase register,
        // an output and a two-phase switch that toggles the output in phase 1.
        for (final String name : Arrays.asList("p1", "p2", "p3")) {
            final CfgModule module = name.equals("p3") ? oneProcess : twoProcesses;
            final NodeVariable ph = declare(module, name + "_ph", 1, VariableType.REG, bv(0, 1));
            final NodeVariable out = declare(module, name + "_out", 1, VariableType.OUTPUT_SIGNAL, bv(0, 1));
            sequential(module, name, ph, caseOf(bv(0, 1), block(ph, bv(1, 1))),
                    caseOf(bv(1, 1), block(ph, bv(0, 1), out, Nodes.not(out))));
        }
        model.addModule(twoProcesses);
        model.addModule(oneProcess);

        final HlddModel hlddModel = transform(model);
        // The blocking variables are immediate: a process back in phase 0 is held at once.
        assertTrue(twoProcesses.getName(), names(Chain.process(hlddModel, "p1")).contains("phase_block_0!"));
        assertTrue(names(Chain.process(hlddModel, "p2")).contains("phase_block_1!"));
        // The phase HLDD of a blocked process is wrapped by a test of its blocking variable.
        assertTrue(((HlddConditionNode) hldd(Chain.process(hlddModel, "p1"), "p1_ph").getRootNode()).hasCondition());
        assertEquals(new TreeSet<>(Arrays.asList("guard2!", "p3_out", "p3_ph")), names(Chain.process(hlddModel, "p3")));

        // A sequential process without a phase variable is neither blocked nor blocks the others.
        final CfgModule unphased = new CfgModule("c");
        final NodeVariable ph = declare(unphased, "p4_ph", 1, VariableType.REG, bv(0, 1));
        final NodeVariable out = declare(unphased, "p5_out", 1, VariableType.OUTPUT_SIGNAL, bv(0, 1));
        sequential(unphased, "p4", ph, caseOf(bv(0, 1), block(ph, bv(1, 1))), caseOf(bv(1, 1), block(ph, bv(0, 1))));
        final CfgProcess bare = new CfgProcess("p5", new EventList(), false);
        final CfgSwitchStatement flip = new CfgSwitchStatement(out);
        flip.add(caseOf(bv(0, 1), block(out, bv(1, 1))));
        bare.add(flip);
        unphased.add(bare);
        final CfgModel withBare = new CfgModel();
        withBare.addModule(unphased);
        final HlddModel hlddWithBare = transform(withBare);
        assertTrue(names(Chain.process(hlddWithBare, "p4")).contains("phase_block_0!"));
        assertEquals(new TreeSet<>(Arrays.asList("guard1!", "p5_out")), names(Chain.process(hlddWithBare, "p5")));
    }

    @Test
    public void formulaBasedDescribesPhasesByInvariants() throws Exception {
        // The formula-based visitor replaces the phase variable with one guard per phase and with
        // phased copies of variables, such as guard_ph_1 and c_ph_1.
        final HlddModel model = transform(phased(false), "--formula-based", "--collect-usedef");
        final Module module = model.getModules().iterator().next();
        // Phases are expressed by guards and phased versions, not by the phase variable.
        assertFalse(module.declares("ph"));
        assertTrue(module.declares("guard_ph_1") && module.declares("c_ph_1"));

        final HlddProcess p = Chain.process(model, "p");
        assertEquals(new TreeSet<>(Arrays.asList("c", "q")), names(p));
        // The HLDD of c is a single terminal naming its version after phase 4, the last phase of
        // the cycle. The invariant ties that version to the earlier ones.
        final Node next = ((HlddTerminalNode) hldd(p, "c").getRootNode()).getValue();
        assertEquals("c_ph_4", ((NodeVariable) next).getName());
        assertTrue(p.getInvariant().toString().contains("c_ph_4"));

        // The concurrent process is one equation and no HLDD.
        final HlddProcess comb = Chain.process(model, "comb");
        assertTrue(comb.getHldds().isEmpty());
        assertEquals(Nodes.and(Arrays.asList(Nodes.eq(module.getVariable("y"), Nodes.not(module.getVariable("rst"))))),
                comb.getInvariant());

        // One entry per block.
        assertEquals(5, model.getUseDefMap().get("p").size());
        assertTrue(transform(phased(false), "--formula-based").getUseDefMap().isEmpty());
    }

    /**
     * Checks with the solver that, the variables having the given values, the invariant of the
     * process lets the HLDD of the variable give the expected value and no other.
     */
    private static void assertNext(final HlddProcess process, final String name, final int expected,
                                   final Module module, final Object... values) {
        // The facts are the invariant plus one equality per name and value pair in values.
        final List<Node> facts = new ArrayList<>();
        facts.add(process.getInvariant());
        for (int i = 0; i < values.length; i += 2) {
            final NodeVariable variable = module.getVariable((String) values[i]);
            facts.add(Nodes.eq(variable, value(variable, (Integer) values[i + 1])));
        }
        final Node next = ((HlddTerminalNode) hldd(process, name).getRootNode()).getValue();
        // The first check proves the given values are consistent with the invariant. Without it,
        // contradictory facts would make the second, unsatisfiable query pass no matter what the
        // HLDD gives.
        assertTrue(SolverUtils.isSat(Nodes.and(facts)));
        // Adding next != expected must make the facts unsatisfiable, so expected is the only value
        // the invariant allows.
        facts.add(Nodes.noteq(next, value(next, expected)));
        assertFalse(name, SolverUtils.isSat(Nodes.and(facts)));
    }

    /**
     * Integer nodes get an integer constant; anything else gets a bit vector of the node's own
     * width, so the equalities compare like types.
     */
    private static NodeValue value(final Node node, final int value) {
        return node.isType(DataTypeId.LOGIC_INTEGER) ? NodeValue.newInteger(value)
                : bv(value, node.getDataType().getSize());
    }

    /**
     * design.vhd through the parser, the CFG -> GADD engine and the formula-based visitor: the
     * HLDDs of the registers (state, count, odd.p) and outputs (parity, q) follow the design.
     */
    @Test
    public void formulaBasedHlddsOfAParsedDesignFollowIt() throws Exception {
        final HlddModel model = (HlddModel) Chain.run("design.vhd", Arrays.asList(new VhdlParserEngine(),
                new CfgGaddTransformer(), new GaddHlddTransformer()), "--formula-based").get(HlddModel.TYPE);
        final Module module = model.getModules().iterator().next();
        // As with ph in the hand-built model, the formula-based run declares no phase variable for
        // the process step.
        assertFalse(module.declares("step_phase"));

        // state: IDLE 0, RUN 1, STOP 2.
        final HlddProcess step = Chain.process(model, "step");
        // Each call fixes inputs and current values and names the one next value the solver must
        // force. In RUN (state 1) with count 2 and level 3, count becomes 5.
        assertNext(step, "count", 5, module, "clk", 1, "rst", 0, "state", 1, "count", 2, "level", 3);
        assertNext(step, "state", 1, module, "clk", 1, "rst", 0, "state", 1, "count", 2, "level", 3);
        assertNext(step, "state", 1, module, "clk", 1, "rst", 0, "state", 0, "go", 1);
        assertNext(step, "state", 0, module, "clk", 1, "rst", 0, "state", 0, "go", 0);
        assertNext(step, "state", 0, module, "clk", 1, "rst", 1, "state", 2);
        // With clk 0, state 2 and count 7 stay unchanged even though rst is 1.
        assertNext(step, "state", 2, module, "clk", 0, "rst", 1, "state", 2, "count", 7);
        assertNext(step, "count", 7, module, "clk", 0, "rst", 1, "state", 2, "count", 7);

        final HlddProcess odd = Chain.process(model, "odd");
        assertNext(odd, "parity", 1, module, "count", 11);
        assertNext(odd, "odd.p", 0, module, "count", 9);

        // q <= count is the only concurrent process: an equation and no HLDD.
        final List<Node> equations = new ArrayList<>();
        // A process with no HLDDs is described only by its invariant. The assertion expects
        // exactly one such equation, q = count.
        for (final ModuleProcess process : module.getProcesses()) {
            if (((HlddProcess) process).getHldds().isEmpty()) {
                equations.add(((HlddProcess) process).getInvariant());
            }
        }
        assertEquals(Arrays.asList(Nodes.and(Arrays.asList(Nodes.eq(module.getVariable("q"),
                module.getVariable("count"))))), equations);
    }

    @Test
    public void formulaBasedIndexesArrayElementsOverTheirRange() throws Exception {
        final HlddProcess p = Chain.process(transform(phased(true), "--formula-based"), "p");
        // The array's declared range 1 to 2 yields exactly a_1 and a_2, with nothing for index 0.
        assertNotNull(hldd(p, "a_1"));
        assertNotNull(hldd(p, "a_2"));
        assertNull(hldd(p, "a_0"));
    }
}
