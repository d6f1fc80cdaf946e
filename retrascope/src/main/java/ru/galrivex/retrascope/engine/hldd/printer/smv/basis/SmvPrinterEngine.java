package ru.galrivex.retrascope.engine.hldd.printer.smv.basis;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;

/**
 * Base engine of the SMV printers.
 */

public abstract class SmvPrinterEngine extends Engine {
	/**
	 * Output type of all SMV engines.
	 */
	
	public static final EntityType OUT_TYPE = EntityType.get("smv");
	
	/**
	 * Parameter to specify output SMV file name.
	 */
	
	public static final Parameter SMV_FILE_NAME =
			new Parameter("smv-file", true, "Output SMV file name");
	
	/**
	 * Default name of the generated SMV file. 
	 */
	
	private static final String DEFAULT_FILE_NAME = "model.smv";
	
	/**
	 * Constructs an SMV engine with the specified identifier.
	 * 
	 * @param engineId the specified identifier.
	 */
	
	protected SmvPrinterEngine(final String engineId) {
		super(engineId);
		// Every subclass shares the "smv" output type and accepts the smv-file parameter.
		setOutputType(OUT_TYPE);
		addParameter(SMV_FILE_NAME);
	}
	
	/**
	 * @param arguments parsed command-line options.
	 * @return output SMV file name.
	 */
	
	protected String getSmvFileName(Arguments arguments) {
		// When the parameter is absent, the output file is "model.smv".
		return arguments.getValue(SMV_FILE_NAME, DEFAULT_FILE_NAME);
	}
}
