package ru.galrivex.retrascope.engine.hldd.printer.smv.basis;

import java.util.Collection;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.engine.hldd.printer.smv.HlddSmvVisitor;
import ru.galrivex.retrascope.engine.hldd.printer.smv.utils.SmvPrinterUtils;
import ru.galrivex.retrascope.model.basis.Module;

/**
 * Base visitor to print an HLDD model in terms of SMV for clocked modules.
 */

public abstract class HlddClockedVisitorBase extends HlddSmvVisitor {
	/**
	 * Constructs a visitor to write a model of the SMV for the specified file.
	 * 
	 * @param fileName the specified file name.
	 */

	public HlddClockedVisitorBase(String fileName) {
		super(fileName);
	}
	
	/**
	 * Prints the beginning of the module in terms of SMV-language.
	 * 
	 * @param hlddModule the specified module.
	 */

	@Override
	public void onModuleBegin(Module hlddModule) {
		super.onModuleBegin(hlddModule);
		printClock(hlddModule);
	}
	
	/**
	 * Prints the clock assignment and the constraints of the other inputs
	 * if the clock is defined.
	 * 
	 * @param hlddModule the specified module.
	 */
	
	private void printClock(Module hlddModule) {
		// A null clock means the module is printed with no clock assignment and no input
		// constraints.
		NodeVariable clock = getClock();

		if (clock != null) {
			// The clock assignment depends on the phase variables gathered by the superclass, so
			// it has to run after super.onModuleBegin.
			append(SmvPrinterUtils.getClockAssignment(clock, currentPhaseVars.keySet(), getExprPrinter()));
			appendLine();

			Collection<NodeVariable> inputs = hlddModule.getInputs();
			// This removes the clock from the collection the module returned, so the input
			// constraints exclude it.
			inputs.remove(clock);
			append(SmvPrinterUtils.getInputConstraints(inputs, clock));
			appendLine();
		}
	}
	
	/**
	 * @return the clock variable.
	 */
	
	protected abstract NodeVariable getClock();
}
