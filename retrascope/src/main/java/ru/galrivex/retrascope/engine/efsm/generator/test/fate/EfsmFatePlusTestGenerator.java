package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.result.test.Sequence;

/**
 * Fate+ engine: per EFSM, random sequences from a {@link RandomFateGenerator}, then the directed
 * ones of a {@link DirectedFatePlusGenerator} that starts from what the random ones reached.
 */
public class EfsmFatePlusTestGenerator extends AbstractFateEngine {
	public static final String ENGINE_ID = "efsm-fate-plus-test-generator";
	
	public EfsmFatePlusTestGenerator() {
		super(ENGINE_ID, "EFSM.FatePlusTestGenerator:");
	}
	
	@Override
	List<Sequence> generate(Efsm efsm, int loopLimit, int sequenceLength, int sequencesNumber) {
		final List<Sequence> sequences = new ArrayList<>();
		final RandomFateGenerator random = new RandomFateGenerator(efsm);
		
		// The random sequences never end by themselves.
		for (int i = 0; sequenceLength > 0 && i < sequencesNumber; i++) {
			sequences.add(drain(random.getNextSequenceIterator(), sequenceLength));
		}
		
		final DirectedFatePlusGenerator directed =
				new DirectedFatePlusGenerator(efsm, loopLimit, random.getReachabilityInformation());
		
		sequences.addAll(drainAll(directed));
		
		return sequences;
	}
}
