package ru.galrivex.retrascope.engine.hldd.printer.smv.basis;

import java.util.Map;

import org.apache.commons.cli.ParseException;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.model.hldd.HlddModelUtils;
import ru.galrivex.retrascope.model.hldd.HlddVisitor;
import ru.galrivex.retrascope.model.hldd.HlddWalker;

/**
 * Base engine to retrieve an HLDD model and print it into SMV.
 */

public abstract class HlddSmvPrinterBase extends SmvPrinterEngine {
	/**
	 * Constructs an engine to retrieve an HLDD model and print it into SMV.
	 * 
	 * @param engineId engine identifier.
	 */

	protected HlddSmvPrinterBase(final String engineId) {
		super(engineId);
		// Every HLDD SMV printer requires an HLDD model as input, on top of whatever its
		// subclasses add.
		addInputType(HlddModel.TYPE);
	}
	
	/**
	 * Prints the input HLDD model into the SMV file unless it contains empty modules.
	 * 
	 * @param inputs input entities of this engine.
	 * @return names of the generated files.
	 */
	
	@Override
	public Entity start(Map<EntityType, Entity> inputs) {
		// An empty FileNames result is returned when the model contains empty modules, and in that
		// case no SMV file is written.
		FileNames result = new FileNames(OUT_TYPE.getId());
		try {
			HlddModel model = (HlddModel)inputs.get(HlddModel.TYPE);
			if (!HlddModelUtils.containsEmptyModules(model)) {
				// The Arguments entity must be among the inputs, because its command line is
				// parsed here.
				Arguments arguments = parseCommandLine(((Arguments)inputs.get(Arguments.TYPE)).getCommandLine());
				String fileName = getSmvFileName(arguments);
				result.add(fileName);
				walkModel(fileName, model, inputs, arguments);
			}
		} catch (ParseException e) {
			// A malformed command line is rethrown as an unchecked RetrascopeException instead of
			// being declared.
			throw new RetrascopeException(e);
		}
		return result;
	}

	/**
	 * Prints the hierarchy of the HLDD model in terms of SMV-language.
	 * 
	 * @param fileName the file name to print SMV model.
	 * @param model the HLDD model to print.
	 * @param inputs input entities of this engine.
	 * @param arguments the abstract syntax tree of the specified command-line options.
	 */

	protected void walkModel(final String fileName, final HlddModel model,
			final Map<EntityType, Entity> inputs, final Arguments arguments) {
		HlddVisitor visitor = getVisitor(fileName);
		// The visitor is configured before the walk starts, so settings such as the spec type and
		// assertions are in place before the first module is visited.
		configureVisitor(inputs, arguments, visitor);
		HlddWalker walker = new HlddWalker(visitor);
		walker.start(model);
	}
	
	/**
	 * Creates a new HLDD visitor engine.
	 * 
	 * @param fileName the file name to print SMV model.
	 * @return new visitor engine.
	 */
	
	protected abstract HlddVisitor getVisitor(String fileName);
	
	/**
	 * Configures the HLDD visitor.
	 * 
	 * @param inputs input entities of this engine.
	 * @param arguments the abstract syntax tree of the specified command-line options.
	 * @param visitor visitor to configure.
	 */
	
	protected abstract void configureVisitor(Map<EntityType, Entity> inputs,
			Arguments arguments, HlddVisitor visitor);
}
