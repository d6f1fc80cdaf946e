package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

/**
 * Fate engine with its own id and log header; all behaviour comes from the base class.
 */
public class EfsmFatePlusTestGenerator extends AbstractFateEngine {
	public static final String ENGINE_ID = "efsm-fate-plus-test-generator";
	
	public EfsmFatePlusTestGenerator() {
		super(ENGINE_ID, "EFSM.FatePlusTestGenerator:");
	}
}
