package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.Chain;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.cfg.transformer.gadd.CfgGaddTransformer;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulatorUtils;
import ru.galrivex.retrascope.engine.gadd.transformer.efsm.GaddEfsmTransformer;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.parser.vhdl.VhdlParserEngine;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.TestModel;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.result.test.Transaction;

/**
 * Each Fate engine on fsm.vhd (Fate+ also on counter_loop.vhd), with the coverage the simulator
 * reports for the tests it makes.
 */
public class FateEnginesTest {
    /**
     * @return the entities of the chain on the design up to the EFSMs, or up to the tests if the
     *         engine is given.
     */
    private static Map<EntityType, Entity> run(final String design, final Engine engine, final String... options)
            throws Exception {
        // With no engine, subList drops the trailing null, so the chain stops after the EFSM
        // transformer.
        return Chain.run(design, Arrays.asList(new VhdlParserEngine(), new CfgGaddTransformer(),
                new GaddEfsmTransformer(), engine).subList(0, engine == null ? 3 : 4), options);
    }

    /**
     * The tests of the engine cover every transition of the EFSMs (all are reachable); the inputs
     * a vector leaves unset get values, the one of a one-value range included.
     */
    private static void assertFullCoverage(final Engine engine, final String... options) throws Exception {
        final Map<EntityType, Entity> entities = run("fsm.vhd", engine, options);
        final TestModel tests = (TestModel) entities.get(TestModel.TYPE);
        assertEquals("fsm", tests.getTopModuleName());
        final Set<EfsmTransition> covered = new HashSet<>();
        for (final EfsmTransitionCoverage coverage : EfsmSimulatorUtils.collectCoverage(tests,
                (EfsmModel) entities.get(EfsmModel.TYPE)).values()) {
            covered.addAll(coverage.getCoveredTransitions());
        }
        final Set<EfsmTransition> all = new HashSet<>();
        for (final Efsm efsm : Chain.efsms(entities)) {
            all.addAll(efsm.getTransitions());
        }
        // All ten transitions are reachable, so the covered set must equal the whole set, not
        // merely be part of it.
        assertEquals(10, all.size());
        assertEquals(all, covered);
        // Only the first test's sequences are checked: every vector must set go and give id its
        // only value.
        for (final Sequence sequence : tests.getTests().get(0).getSequences()) {
            for (final TestVector vector : sequence.getVectors()) {
                assertTrue(vector.toString(), vector.containsVariable("go"));
                assertEquals(NodeValue.newInteger(2), vector.getValue("id"));
            }
        }
    }

    @Test
    public void fateCoversEveryTransition() throws Exception {
        assertFullCoverage(new EfsmFateTestGenerator());
    }

    @Test
    public void fatePlusCoversEveryTransition() throws Exception {
        assertFullCoverage(new EfsmFatePlusTestGenerator(), "--loop-limit", "2");
    }

    /**
     * cnt = 3 of counter_loop.vhd needs three increments after the reset: the directed generator
     * backjumps to the increment and takes it again as the counter's loop, twice with limit 2.
     */
    @Test
    public void fatePlusCoversATransitionBehindACounterLoop() throws Exception {
        final Map<EntityType, Entity> entities =
            run("counter_loop.vhd", new EfsmFatePlusTestGenerator(), "--loop-limit", "2");
        final Set<EfsmTransition> covered = new HashSet<>();
        for (final EfsmTransitionCoverage coverage : EfsmSimulatorUtils.collectCoverage(
                (TestModel) entities.get(TestModel.TYPE), (EfsmModel) entities.get(EfsmModel.TYPE)).values()) {
            covered.addAll(coverage.getCoveredTransitions());
        }
        assertEquals(new HashSet<>(Chain.efsms(entities).iterator().next().getTransitions()), covered);
    }

    @Test
    public void snapshotKeepsItsCoverage() throws Exception {
        final EfsmSimulator simulator = new EfsmSimulator(Chain.efsms(run("fsm.vhd", null)).iterator().next());
        simulator.reset();
        simulator.setInputValue("clk", NodeValue.newBitVector(0, 1));
        simulator.setInputValue("go", NodeValue.newBitVector(0, 1));
        simulator.processEvents(new TestVector().getEventList());
        final EfsmSimulationSnapshot snapshot = simulator.makeSimulationSnapshot();

        simulator.processEvents(new TestVector().getEventList());
        // The step after the snapshot covers one transition, and the snapshot holds the coverage
        // from when it was taken, which is empty here.
        assertEquals(1, simulator.getCoverage().getCoveredTransitions().size());
        simulator.loadSnapshot(snapshot);
        assertTrue(simulator.getCoverage().getCoveredTransitions().isEmpty());
        simulator.processEvents(new TestVector().getEventList());
        // A snapshot can be loaded more than once, and each load drops what was covered after it
        // was taken.
        simulator.loadSnapshot(snapshot);
        assertFalse(simulator.getCoverage().isFull());
        assertTrue(simulator.getCoverage().getCoveredTransitions().isEmpty());
    }

    /**
     * @return an EFSM of the module of fsm.vhd with one state and, as its loops, the guarded
     *         actions of the EFSMs' transitions whose guards contain the given texts.
     */
    private static Efsm oneState(final String... guards) throws Exception {
        final Collection<Efsm> efsms = Chain.efsms(run("fsm.vhd", null));
        final Efsm efsm = efsms.iterator().next();
        final Efsm result = new Efsm(efsm.getParentContainer(), "one_state");
        // The single state reuses the node of the first EFSM's initial state.
        final EfsmState state = result.addState(efsm.getInitialState().getNode());
        result.setInitial(state);
        result.setResetGuardedAction(efsm.getResetGuardedAction());
        for (final Efsm source : efsms) {
            for (final EfsmTransition transition : source.getTransitions()) {
                // A transition that matches several texts is added once per text. The count check
                // below therefore needs each text to match exactly one transition across all
                // EFSMs.
                for (final String guard : guards) {
                    if (transition.getGuardedAction().getGuard().toString().contains(guard)) {
                        result.addTransition(state, state, transition.getGuardedAction());
                    }
                }
            }
        }
        assertEquals(guards.length, result.getTransitionNum());
        return result;
    }

    private static TestVector go(final int value) {
        final Transaction transaction = new Transaction();
        transaction.addVariable("go", NodeValue.newBitVector(value, 1));
        final TestVector vector = new TestVector();
        vector.addTransaction(transaction);
        return vector;
    }

    /**
     * After the reset (cnt = 1) with go fixed to 1, the loop of go = '0' fails for the fixed input
     * and the one of cnt = 3 fails by itself: the change of direction is forced, whichever of the
     * two the generator tries last (each sequence shuffles them anew).
     */
    @Test
    public void fateReportsADirectionForcedByFixedInputs() throws Exception {
        final EfsmAtomicFateTestGenerator generator =
            new EfsmAtomicFateTestGenerator(oneState("(EQ go #b1) false", "(EQ cnt 3) true"), 2, 8);
        // Repeated because each sequence shuffles the loops anew; the result must not depend on
        // which one is tried last.
        for (int i = 0; i < 8; i++) {
            // The first call starts a sequence; the call after fixInputs makes the step that must
            // be reported as forced.
            generator.generateInputVectorRandomly();
            generator.fixInputs(go(1));
            generator.generateInputVectorRandomly();
            assertTrue("sequence " + i, generator.wasForcedToChangeDirection());
        }
    }

    /**
     * When no loop can be taken after the reset (cnt = 1), the random Fate+ generator applies the
     * fixed vector filled with random values, and the fixed vector itself stays as it was.
     */
    @Test
    public void randomFateKeepsTheFixedVector() throws Exception {
        final RandomFateGenerator generator = new RandomFateGenerator(oneState("(EQ cnt 3) true"));
        final TestVector fixed = go(1);
        generator.fixInputs(fixed);
        final Iterator<TestVector> sequence = generator.getNextSequenceIterator();
        // The first vector is skipped; the one checked is the next step.
        sequence.next();
        final TestVector vector = sequence.next();
        assertEquals(NodeValue.newBitVector(1, 1), vector.getValue("go"));
        assertTrue(vector.toString(), vector.containsVariable("clk"));
        // The fixed vector is compared with a fresh go(1), so the random values must not have been
        // added to it.
        assertEquals(go(1), fixed);
    }
}
