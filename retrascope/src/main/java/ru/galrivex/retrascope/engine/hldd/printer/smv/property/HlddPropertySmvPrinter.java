package ru.galrivex.retrascope.engine.hldd.printer.smv.property;

import java.util.Map;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.engine.hldd.printer.smv.basis.HlddSmvPrinterBase;
import ru.galrivex.retrascope.engine.hldd.printer.smv.basis.ModelCheckingMethod;
import ru.galrivex.retrascope.model.hldd.HlddVisitor;
import ru.galrivex.retrascope.result.property.PropertyEntity;

/**
 * Engine to retrieve an HLDD model and print into SMV with properties for model checking.
 */

public final class HlddPropertySmvPrinter extends HlddSmvPrinterBase {
	/**
	 * Engine identifier.
	 */
	
	public static final String ENGINE_ID = "hldd-property-smv-printer";
	
	/**
	 * Parameter to specify the following property model checking method.
	 */
	
	public static final Parameter CHECK_METHOD = new Parameter("check-method",
			ModelCheckingMethod.getStringValues(), "Model checking method");
	
	/**
	 * Constructs the SMV property printer engine.
	 */
	
	public HlddPropertySmvPrinter() {
		super(ENGINE_ID);
		// Property entities are accepted in addition to the HLDD model.
		addInputType(PropertyEntity.TYPE);
		addParameter(CHECK_METHOD);
	}
	
	/**
	 * Creates a new property visitor engine.
	 * 
	 * @param fileName the file name to print SMV model.
	 * @return new property visitor engine.
	 */
	
	@Override
	protected HlddVisitor getVisitor(String fileName) {
		return new HlddPropertySmvVisitor(fileName);
	}

	/**
	 * Configures the SMV property visitor.
	 * 
	 * @param inputs input entities of this engine.
	 * @param args the abstract syntax tree of the specified command-line options.
	 * @param visitor visitor to configure.
	 */
	
	@Override
	protected void configureVisitor(Map<EntityType, Entity> inputs,
			Arguments args, HlddVisitor visitor) {
		// The check method defaults to ltl-bmc and is lowercased, because the VALUE_MAP keys are
		// lowercase.
		String checkType = args.getValue(CHECK_METHOD, ModelCheckingMethod.LTL_BMC.getStringValue()).toLowerCase();
		((HlddPropertySmvVisitor)visitor).setSpecType(checkType);
		// Property input is optional, and without it the visitor keeps an empty property map, so
		// no assertions are printed.
		if (inputs.containsKey(PropertyEntity.TYPE)) {
			PropertyEntity propertyEntity = (PropertyEntity)inputs.get(PropertyEntity.TYPE);			
			((HlddPropertySmvVisitor)visitor).addAssertions(propertyEntity.getContainerMap());
		}
	}
}
