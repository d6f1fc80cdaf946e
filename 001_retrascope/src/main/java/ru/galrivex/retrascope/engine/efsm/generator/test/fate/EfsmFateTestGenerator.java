package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

/**
 * Fate engine with its own id and log header; all behaviour comes from the base class.
 */
public class EfsmFateTestGenerator extends AbstractFateEngine {
	public static final String ENGINE_ID = "efsm-fate-test-generator";
	
	public EfsmFateTestGenerator() {
		super(ENGINE_ID, "EFSM.FateTestGenerator:");
	}
}
