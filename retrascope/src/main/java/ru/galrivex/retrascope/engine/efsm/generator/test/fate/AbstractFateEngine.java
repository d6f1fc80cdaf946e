package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.ParseException;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.engine.basis.AtomicTestGenerator;
import ru.galrivex.retrascope.engine.basis.TestGeneratorEngine;
import ru.galrivex.retrascope.engine.efsm.generator.test.TestGeneratorUtils;
import ru.galrivex.retrascope.engine.efsm.generator.test.TestMinimiser;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulatorUtils;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.test.TestModel;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.util.Log;

/**
 * Base for the Fate engines. It registers the loop-limit, sequence-length and sequences-number
 * options and takes an EFSM model as input. It makes one test per top module from the sequences
 * its generators make for the non-initial EFSMs of the module and its nested modules, and returns
 * the minimised tests.
 */
abstract class AbstractFateEngine extends TestGeneratorEngine {
	static final Parameter LOOP_LIMIT = new Parameter("loop-limit", true, "Loop iteration limit");
	
	private static final Parameter SEQ_LENGTH = new Parameter("sequence-length", true, "Amount of vectors in one randomly generated sequence");
	private static final Parameter SEQ_NUM = new Parameter("sequences-number", true, "Amount of sequences in a randomly generated fragment of a test");
	
	private final String logEntryHeader;
	
	AbstractFateEngine(String engineId, String logEntryHeader) {
		super(engineId, EfsmModel.TYPE);
		
		super.addParameter(LOOP_LIMIT);
		
		super.addParameter(SEQ_LENGTH);
		super.addParameter(SEQ_NUM);
		
		this.logEntryHeader = logEntryHeader;
	}
	
	@Override
	public TestModel start(Map<EntityType, Entity> inputs) {
		final EfsmModel efsmModel = Engine.getInputEntity(inputs, EfsmModel.class, EfsmModel.TYPE);
		
		// Stays -1 when there is no arguments input or the option is absent.
		int loopLimit = -1;
		int sequenceLength = -1;
		int sequencesNumber = -1;
		
		final Arguments args = Engine.getOptionalInputEntity(inputs, Arguments.class, Arguments.TYPE);
		
		if (args != null) {
			try {
				final Arguments parsedArguments = super.parseCommandLine(args.getCommandLine());
				
				// A non-numeric value is reported as IllegalArgumentException, like a parse error.
				loopLimit = Integer.parseInt(parsedArguments.getValue(LOOP_LIMIT, "-1"));
				
				sequenceLength = Integer.parseInt(parsedArguments.getValue(SEQ_LENGTH, "-1"));
				sequencesNumber = Integer.parseInt(parsedArguments.getValue(SEQ_NUM, "-1"));
			}
			catch (ParseException | NumberFormatException e) {
				throw new IllegalArgumentException("The exception has occurred while parsing command line arguments", e);
			}
		}
		
		final TestModel testModel = new TestModel();
		
		if (efsmModel.getModules().size() != 1) {
			Log.warn("More than one module for test generation; select the first for test");
		}
		
		// The model must have at least one module; next() throws on an empty collection.
		final ru.galrivex.retrascope.model.basis.Module firstModule = efsmModel.getModules().iterator().next();
		
		testModel.setTopModuleName(firstModule.getName());
		testModel.setTopModuleVariables(firstModule.getDeclarationMap());
		
		for (final ru.galrivex.retrascope.model.basis.Module module : efsmModel.getModules()) {
			final String moduleLogPrefix = String.format("%s module %s:", logEntryHeader, module.getName());
			
			Log.info("%s starting test generation", moduleLogPrefix);
			
			final EfsmModule efsmModule = (EfsmModule) module;
			final Test test = new Test();
			// The sequences made for the EFSMs of the module and its nested modules; inputs of the
			// top module they leave unset get values.
			for (final Efsm efsm : EfsmSimulatorUtils.collectEfsms(efsmModule)) {
				for (final Sequence sequence : generate(efsm, loopLimit, sequenceLength, sequencesNumber)) {
					for (final TestVector vector : sequence.getVectors()) {
						TestGeneratorUtils.randomiseUnusedInputs(efsmModule, vector);
					}
					test.addSequence(sequence);
				}
			}
			
			Log.info("%s %d sequence(s) generated", moduleLogPrefix, test.getSequencesAmount());
			testModel.addTest(test);
		}
		
		return TestMinimiser.minimise(testModel, efsmModel);
	}
	
	/**
	 * Makes the sequences for one EFSM; -1 stands for an option not given.
	 */
	abstract List<Sequence> generate(Efsm efsm, int loopLimit, int sequenceLength, int sequencesNumber);
	
	/**
	 * Takes the vectors of the iterator into a sequence: all of them, or at most limit if it is not
	 * negative.
	 */
	static Sequence drain(Iterator<TestVector> iterator, int limit) {
		final Sequence sequence = new Sequence();
		
		while (iterator.hasNext() && (limit < 0 || sequence.getLength() < limit)) {
			sequence.addVector(iterator.next());
		}
		
		return sequence;
	}
	
	/**
	 * Takes every sequence of the generator, each drained whole, until it has no more.
	 */
	static List<Sequence> drainAll(AtomicTestGenerator generator) {
		final List<Sequence> sequences = new ArrayList<>();
		
		for (Iterator<TestVector> i = generator.getNextSequenceIterator(); i != null; i = generator.getNextSequenceIterator()) {
			sequences.add(drain(i, -1));
		}
		
		return sequences;
	}
}
