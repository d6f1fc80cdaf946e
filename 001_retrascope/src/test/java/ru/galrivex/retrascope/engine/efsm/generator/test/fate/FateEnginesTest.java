package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.generator.test.TestGeneratorUtils;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulatorUtils;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.TestModel;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.result.test.Transaction;

/**
 * Runs the Fate engines on a small counter EFSM and replays what they make on the simulator.
 */
public class FateEnginesTest {
	private static NodeVariable variable(String name, DataType type, VariableType kind) {
		final NodeVariable variable = new NodeVariable(name, type);
		variable.setUserData(new VariableData(kind));
		return variable;
	}

	/**
	 * Two states: s0 goes to s1 when x (0..3) is 3, counting in cnt; s1 goes back when en holds
	 * and cnt is at least 1; otherwise each state stays.
	 */
	private static EfsmModel counter() {
		final EfsmModule module = new EfsmModule("counter");
		final NodeVariable x = variable("x", DataType.INTEGER, VariableType.INPUT_SIGNAL);
		final NodeVariable en = variable("en", DataType.BOOLEAN, VariableType.INPUT_SIGNAL);
		final NodeVariable cnt = variable("cnt", DataType.INTEGER, VariableType.SIGNAL);
		module.declareVariable(x, new Declaration(null, new Range(NodeValue.newInteger(0), NodeValue.newInteger(3))));
		module.declareVariable(en);
		module.declareVariable(cnt, NodeValue.newInteger(0));

		final Efsm efsm = new Efsm(module, "count");
		final EfsmState s0 = new EfsmState(Nodes.TRUE, 0);
		final EfsmState s1 = new EfsmState(Nodes.TRUE, 1);
		efsm.addState(s0);
		efsm.addState(s1);
		efsm.setInitial(s0);
		final Action none = new Action(new Assignment(), true);
		efsm.addTransition(s0, s1, new GuardedAction(Nodes.eq(x, NodeValue.newInteger(3)),
				new Action(new Assignment(cnt, Nodes.add(cnt, NodeValue.newInteger(1))), true)));
		efsm.addTransition(s0, s0, new GuardedAction(Nodes.noteq(x, NodeValue.newInteger(3)), none));
		efsm.addTransition(s1, s0, new GuardedAction(Nodes.and(en,
				new NodeOperation(StandardOperation.GREATEREQ, cnt, NodeValue.newInteger(1))), none));
		efsm.addTransition(s1, s1, new GuardedAction(Nodes.not(en), none));
		module.addNonInitialEfsm(efsm);

		final EfsmModel model = new EfsmModel();
		model.addModule(module);
		return model;
	}

	private static Efsm getEfsm(EfsmModel model) {
		return ((EfsmModule) model.getModules().iterator().next()).getNonInitialEfsms().iterator().next();
	}

	private static Set<EfsmTransition> generateAndReplay(Engine engine, EfsmModel model, String... args) {
		final Map<EntityType, Entity> inputs = new HashMap<>();
		inputs.put(EfsmModel.TYPE, model);
		inputs.put(Arguments.TYPE, new Arguments(args, null));

		final TestModel tests = (TestModel) engine.start(inputs);
		assertEquals("counter", tests.getTopModuleName());
		assertEquals(1, tests.getTests().size());

		final Set<EfsmTransition> covered = new HashSet<>();
		for (final EfsmTransitionCoverage coverage : EfsmSimulatorUtils.collectCoverage(tests, model).values()) {
			covered.addAll(coverage.getCoveredTransitions());
		}
		for (final Sequence sequence : tests.getTests().get(0).getSequences()) {
			for (final TestVector vector : sequence.getVectors()) {
				assertTrue(vector.containsVariable("x") && vector.containsVariable("en"));
			}
		}
		return covered;
	}

	@Test
	public void fateCoversEveryTransition() {
		final EfsmModel model = counter();
		final Set<EfsmTransition> covered = generateAndReplay(new EfsmFateTestGenerator(), model,
				"--sequence-length", "3", "--sequences-number", "2");
		assertEquals(new HashSet<>(getEfsm(model).getTransitions()), covered);
	}

	@Test
	public void fateDirectedOnlyCoversEveryTransition() {
		final EfsmModel model = counter();
		assertEquals(new HashSet<>(getEfsm(model).getTransitions()),
				generateAndReplay(new EfsmFateTestGenerator(), model));
	}

	@Test
	public void fatePlusCoversEveryTransition() {
		final EfsmModel model = counter();
		final Set<EfsmTransition> covered = generateAndReplay(new EfsmFatePlusTestGenerator(), model,
				"--sequence-length", "3", "--sequences-number", "2", "--loop-limit", "2");
		assertEquals(new HashSet<>(getEfsm(model).getTransitions()), covered);
	}

	@Test
	public void unusedInputGetsTheOnlyValueOfItsRange() {
		final EfsmModule module = new EfsmModule("m");
		final NodeVariable x = variable("x", DataType.INTEGER, VariableType.INPUT_SIGNAL);
		module.declareVariable(x, new Declaration(null, new Range(NodeValue.newInteger(2), NodeValue.newInteger(2))));
		final TestVector vector = new TestVector();
		TestGeneratorUtils.randomiseUnusedInputs(module, vector);
		assertEquals(NodeValue.newInteger(2), vector.getValue("x"));
	}

	@Test
	public void snapshotKeepsItsCoverage() {
		final EfsmSimulator simulator = new EfsmSimulator(getEfsm(counter()));
		simulator.reset();
		final Map<String, NodeValue> values = new HashMap<>();
		values.put("x", NodeValue.newInteger(0));
		values.put("en", NodeValue.newBoolean(false));
		final Set<Transaction> transactions = new HashSet<>();
		transactions.add(new Transaction(values));
		simulator.setInputValues(transactions);
		simulator.processEvents(new TestVector().getEventList());
		final EfsmSimulationSnapshot snapshot = simulator.makeSimulationSnapshot();

		simulator.processEvents(new TestVector().getEventList());
		assertEquals(1, simulator.getCoverage().getCoveredTransitions().size());
		simulator.loadSnapshot(snapshot);
		assertTrue(simulator.getCoverage().getCoveredTransitions().isEmpty());
		simulator.processEvents(new TestVector().getEventList());
		simulator.loadSnapshot(snapshot);
		assertFalse(simulator.getCoverage().isFull());
		assertTrue(simulator.getCoverage().getCoveredTransitions().isEmpty());
	}
}
