/*
 * Reduces generated tests by transition coverage and by shared prefixes. The two-argument minimise
 * simulates the model to find the transitions each sequence covers. It then keeps a covering
 * subset via the map-based minimise, prints that coverage, and passes the result to the
 * one-argument minimise. The one-argument minimise merges every test into a single test, dropping
 * sequences that the called TestModelUtils method reports as sharing a start with a longer later
 * one.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulatorUtils;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.test.TestModel;
import ru.galrivex.retrascope.result.test.TestModelUtils;

public final class TestMinimiser {
	private TestMinimiser() {}
	
	/**
	 * Greedy set cover over transitions. Sequences that alone cover some transition are taken
	 * first. After that, each round takes the sequence covering the most remaining targets,
	 * preferring the shorter sequence on ties. For example, with A covering {t1,t2}, B {t2,t3} and
	 * C {t3}, only t1 is unique, so A is taken. Then B and C each cover t3, and the shorter of the
	 * two is taken.
	 */
	static Test minimise(Map<Sequence, EfsmTransitionCoverage> sequencesCoverage) {
		final Test test = new Test();
		
		final Map<Sequence, Set<EfsmTransition>> covered = new LinkedHashMap<>(sequencesCoverage.size());
		final Set<EfsmTransition> targets = new LinkedHashSet<>(); 
		final Map<EfsmTransition, Sequence> unique = new LinkedHashMap<>();
		
		for (Map.Entry<Sequence, EfsmTransitionCoverage> entry : sequencesCoverage.entrySet()) {
			final Sequence sequence = entry.getKey();
			final Set<EfsmTransition> transitions = entry.getValue().getCoveredTransitions();
			
			if (covered.containsKey(sequence)) {
				covered.get(sequence).addAll(transitions);
			}
			else {
				covered.put(sequence, transitions);
			}
			
			for (EfsmTransition transition : transitions) {
				// Remove from 'unique' only if has been added as unique, but is not actually so (present in 2+ sequences);
				// if has not been added yet, try add as unique if is not a target (present in just one sequence)
				
				if (unique.containsKey(transition)) {
					// A transition reaching this branch a second time was already put in targets,
					// so a third occurrence skips both branches and it never becomes unique again.
					unique.remove(transition);
				}
				else if (!targets.contains(transition)) { // implies (&& !unique.containsKey(transition))
					unique.put(transition, sequence);
				}
			}
			
			targets.addAll(transitions);
		}
		
		// The set removes duplicates when one sequence is the only cover of several transitions.
		// Removing it from covered also takes it out of the greedy candidates.
		for (Sequence sequence : new LinkedHashSet<>(unique.values())) {
			test.addSequence(sequence);
			targets.removeAll(covered.remove(sequence));
		}
		
		while (!targets.isEmpty()) {
			// Starting from the lowest int means the first candidate with any remaining coverage
			// is always accepted.
			int maxCoverage = Integer.MIN_VALUE;
			Sequence currentSequence = null;
			
			for (final Iterator<Map.Entry<Sequence, Set<EfsmTransition>>> i = covered.entrySet().iterator(); i.hasNext(); ) {
				final Map.Entry<Sequence, Set<EfsmTransition>> entry = i.next();
				
				// Each candidate is copied and cut down to the targets still open. Empty
				// candidates are dropped for good, and the shrunk sets are stored so later rounds
				// intersect smaller sets.
				final Set<EfsmTransition> effectiveCoverage = new LinkedHashSet<>(entry.getValue());
				effectiveCoverage.retainAll(targets);
				
				if (effectiveCoverage.isEmpty()) {
					i.remove();
				}
				else {
					final int coverage = effectiveCoverage.size();
					
					final Sequence sequence = entry.getKey();
					
					if (coverage > maxCoverage || coverage == maxCoverage
							&& sequence.getLength() < currentSequence.getLength()) { // here also maxCoverage > Integer.MIN_VALUE
						maxCoverage = coverage;
						currentSequence = sequence;
					}
					
					entry.setValue(effectiveCoverage);
				}
			}
			
			// Each remaining target lies in some remaining candidate, so a sequence is always
			// chosen and each round removes at least one target. This guarantees the loop ends.
			test.addSequence(currentSequence);
			targets.removeAll(covered.remove(currentSequence));
		}
		
		return test;
	}
	
	/**
	 * Coverage is measured on the given tests before either reduction; the printout compares that
	 * coverage with the selected subset.
	 */
	public static TestModel minimise(TestModel testModel, EfsmModel efsmModel) {
		final Map<Sequence, EfsmTransitionCoverage> covMap =
				EfsmSimulatorUtils.collectCoverage(testModel, efsmModel);

		Test minTest = minimise(covMap);
		EfsmSimulatorUtils.printEfsmTransitionCoverage(covMap, minTest);
		
		final TestModel minModel = new TestModel(minTest);
		minModel.setTopModuleName(testModel.getTopModuleName());
		minModel.setTopModuleVariables(testModel.getTopModuleVariables());
		
		return TestMinimiser.minimise(minModel);
	}
	
	/**
	 * The sequences of all tests end up in one test, in the order they were first kept.
	 */
	public static TestModel minimise(TestModel model) {
		final TestModel minModel = new TestModel();
		minModel.setTopModuleName(model.getTopModuleName());
		minModel.setTopModuleVariables(model.getTopModuleVariables());
		
		final Set<Sequence> minSequences = new LinkedHashSet<>();
		
		for (final Test test : model.getTests()) {
			for (final Sequence sequence : test.getSequences()) {
				final Collection<Sequence> sequences =
						TestModelUtils.getBeginSubListSequences(minSequences, sequence);
				
				final Set<Sequence> toBeRemoved = new LinkedHashSet<>();
				
				for (final Sequence commonStartSeq : sequences) {
					// only shorter sequences will be removed for the following opt
					if (commonStartSeq.getLength() < sequence.getLength()) {
						toBeRemoved.add(commonStartSeq);
					}
				}
				
				minSequences.removeAll(toBeRemoved);
				minSequences.add(sequence);
			}
		}
		
		minModel.addTest(new Test(new LinkedList<>(minSequences)));
		
		return minModel;
	}
}
