package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import java.util.Map;

import org.apache.commons.cli.ParseException;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.engine.basis.TestGeneratorEngine;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.result.test.TestModel;
import ru.galrivex.retrascope.util.Log;

/**
 * Base for the Fate engines. It registers the loop-limit, sequence-length and sequences-number
 * options and takes an EFSM model as input.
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
		final EfsmModel efsmModel = (EfsmModel) Engine.getInputEntity(inputs, EfsmModel.class, EfsmModel.TYPE);
		
		// Stays -1 when there is no arguments input or the option is absent.
		int loopLimit = -1;
		int sequenceLength = -1;
		int sequencesNumber = -1;
		
		final Arguments args = (Arguments) Engine.getOptionalInputEntity(inputs, Arguments.class, Arguments.TYPE);
		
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
		
		// Only logs per module; the returned model carries the top module name and variables and
		// no tests.
		for (final ru.galrivex.retrascope.model.basis.Module module : efsmModel.getModules()) {
			final String moduleLogPrefix = String.format("%s module %s:", logEntryHeader, module.getName());
			
			Log.info("%s starting test generation", moduleLogPrefix);
		}
		
		return testModel;
	}
}
