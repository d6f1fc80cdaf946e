package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import java.util.List;

import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.result.test.Sequence;

/**
 * Fate engine: an {@link EfsmAtomicFateTestGenerator} per EFSM, with its random sequences and then
 * its directed ones.
 */
public class EfsmFateTestGenerator extends AbstractFateEngine {
	public static final String ENGINE_ID = "efsm-fate-test-generator";
	
	public EfsmFateTestGenerator() {
		super(ENGINE_ID, "EFSM.FateTestGenerator:");
	}
	
	@Override
	List<Sequence> generate(Efsm efsm, int loopLimit, int sequenceLength, int sequencesNumber) {
		// Without a positive length there is no random phase.
		final EfsmAtomicFateTestGenerator generator = new EfsmAtomicFateTestGenerator(efsm,
				sequenceLength, sequenceLength > 0 ? sequencesNumber : 0);
		return drainAll(generator);
	}
}
