/*
 * Produces test sequences that drive an EFSM simulator through transitions not yet covered, one
 * target per call. getNextSequenceIterator asks a chooser for the nearest uncovered transition and
 * passes it to generateSequenceDirectionally. That method enumerates candidate paths with a
 * depth-first pathfinder bounded by the loop limit, solves each path's constraint for input
 * values, then replays the path on the simulator to build and check the vectors. A successful run
 * merges the simulator's coverage into the generator's own coverage, which the chooser reads when
 * picking the next target.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import ru.galrivex.fortress.data.Random;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.engine.basis.AtomicTestGenerator;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction.NearestUncoveredEfsmTransitionChooser;
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.pathfinders.dfs.DepthFirstSearchPathfinder;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

/**
 * Directed generator of test sequences for EFSM model coverage.
 * It covers uncovered transitions one by one, applying depth-first path search
 * and constraint solving.
 */
final class DirectedGenerator extends AtomicTestGenerator {
    /**
     * Prefix for every log line; it includes the model name.
     */
    private final String logEntryHeader;
    private final Logger logger;

    private final EfsmSimulator simulator;
    private int loopLimit;
    /**
     * Accumulated coverage: built from the initial coverage and extended after each generated
     * sequence; the chooser reads it to find uncovered transitions.
     */
    private final EfsmTransitionCoverage coverage;

    /**
     * Constructs the generator using a specified reference model, initial coverage
     * and loop limit.
     * @param efsm Model to generate test sequences against
     * @param initialCoverage Initial coverage
     * @param loopLimit Loop limit for the path search
     */
    DirectedGenerator(final Efsm efsm, final EfsmTransitionCoverage initialCoverage, int loopLimit) {
        logEntryHeader = "EFSM.TestGenerator.DirectedGenerator." + efsm.getName();
        logger = Log.getLogger(getClass());
        this.loopLimit = loopLimit;
        simulator = new EfsmSimulator(efsm);
        coverage = new EfsmTransitionCoverage(initialCoverage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<TestVector> getNextSequenceIterator() {
        NearestUncoveredEfsmTransitionChooser chooser = new NearestUncoveredEfsmTransitionChooser(
                simulator.getStaticModel(), coverage);

        EfsmTransition transition = chooser.chooseNext();

        // Transitions with no traversable path are skipped and the chooser is asked again; null is
        // returned once the chooser has no candidates left, meaning no further sequences.
        while (transition != null) {
            Sequence sequence = generateSequenceDirectionally(transition);

            if (sequence != null) {
                // Merging here lets the next call's chooser treat the target, and any other
                // transition the replay hit, as covered.
                coverage.include(simulator.getCoverage());
                return sequence.getVectors().iterator();
            }

            transition = chooser.chooseNext();
        }

        return null;
    }

    @Override
    public EfsmTransitionCoverage getCoverage() {
        return coverage;
    }

    public Efsm getEfsm() {
        return simulator.getStaticModel();
    }

    private Sequence generateSequenceDirectionally(EfsmTransition transition) {
        Efsm efsm = simulator.getStaticModel();
        logger.log(LogLevel.INFO, logEntryHeader + ": starting to cover the transition: " + transition);

        // try-with-resources closes the pathfinder whether a sequence is returned, every path
        // fails or an exception escapes.
        try (DepthFirstSearchPathfinder pathfinder = new DepthFirstSearchPathfinder(efsm, transition, loopLimit)) {
            List<EfsmTransition> path = pathfinder.getNext();

            while (path != null) {
                logger.log(LogLevel.INFO, logEntryHeader + ": testing the path for traversability: " + path);

                // The path's per-step constraints are joined with AND; a single constraint is used
                // unwrapped.
                NodeOperation constraint;
                {
                    List<NodeOperation> pathConstraints = pathfinder.getConstraints();
                    int constraintsAmount = pathConstraints.size();

                    if (constraintsAmount > 1) {
                        NodeOperation[] constraintsArray = new NodeOperation[constraintsAmount];
                        constraint = new NodeOperation(StandardOperation.AND, pathConstraints.toArray(constraintsArray));
                    }
                    else {
                        constraint = pathConstraints.get(0);
                    }
                }

                // The reset comes first so that getInnerValue yields initial values of inner
                // variables; substituting them leaves only inputs free, matching a replay that
                // starts from reset.
                simulator.reset();
                Collection<NodeVariable> constraintVariables = ExprUtils.getVariables(constraint);
                for (NodeVariable variable : constraintVariables) {
                    String variableName = variable.getName();

                    if (efsm.containsInnerVariable(variableName)) {
                        NodeValue defaultValue = simulator.getInnerValue(variableName);
                        constraint = (NodeOperation) Transformer.substitute(constraint, variableName, defaultValue);
                    }
                }
                logger.log(LogLevel.INFO, logEntryHeader + ": the corresponding constraint: " + constraint);

                // The solver decides whether some input assignment makes every guard on the path
                // true.
                SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(constraint));

                if (result.getStatus().equals(SolverResult.Status.SAT)) {
                    logger.log(LogLevel.INFO, logEntryHeader + ": the path is traversable. Traversing it");

                    int pathLength = path.size();
                    Map<Integer, Map<String, Node>> inputValues = new HashMap<>();
                    for (Variable variable : result.getVariables()) {
                        String annotatedName = variable.getName();
                        // Solver variable names carry a cycle annotation counted back from the end
                        // of the path, which is converted to a step index. Example: for a path of
                        // 3 transitions, annotation 0 gives step 2 (the last) and annotation 2
                        // gives step 0.
                        String simpleName = DepthFirstSearchPathfinder.deannotateName(annotatedName);
                        Integer cycleNumber =
                                pathLength - DepthFirstSearchPathfinder.getCycleNumberForAnnotatedInput(annotatedName) - 1;
                        // Solved values are grouped by step; a step with no solved inputs gets no
                        // entry, and all of its inputs are then filled randomly.
                        if (!inputValues.containsKey(cycleNumber)) {
                            inputValues.put(cycleNumber, new HashMap<>());
                        }
                        inputValues.get(cycleNumber).put(simpleName, new NodeValue(variable.getData()));
                    }

                    Sequence sequence = new Sequence();
                    for (Integer i = 0; i < pathLength; i++) {
                        TestVector vector = new TestVector();

                        if (inputValues.containsKey(i)) {
                            Transaction transaction = new Transaction(inputValues.get(i));
                            vector.addTransaction(transaction);
                        }

                        // The transition's clock events are added so the simulator fires that
                        // transition in this cycle.
                        EfsmTransition nextTransition = path.get(i);
                        vector.addEvents(nextTransition.getGuardedAction().getClocks());
                        // Inputs fixed neither by the solver nor by events get random values, so
                        // every input of the model is set.
                        vector = fillUnusedInputsRandomly(efsm, vector);

                        simulator.setInputValues(vector.getTransactions());
                        simulator.processEvents(vector.getEventList());

                        EfsmState expectedState = nextTransition.getDestinationState();
                        EfsmState currentState = simulator.getCurrentState();
                        // Each step must land in the transition's destination; a mismatch means
                        // the solution and the simulator disagree, and generation aborts.
                        if (!currentState.equals(expectedState)) {
                            throw new RuntimeException("Unexpected simulation result." +
                                    " Expected state " + expectedState + "." +
                                    " Current state: " + currentState);
                        }

                        sequence.addVector(vector);
                    }

                    // Even when every step matches, the target must appear in the simulator's
                    // coverage, otherwise generation fails with an exception.
                    if (simulator.getCoverage().isCovered(transition)) {
                        logger.log(LogLevel.INFO, logEntryHeader + ": the transition has been successfully covered");
                        return sequence;
                    } else {
                        throw new RuntimeException("Unexpected simulation result." +
                                " The target transition is not covered");
                    }
                } else {
                    logger.log(LogLevel.INFO, logEntryHeader + ": the path is untraversable. Skipping it");
                    // Only unsatisfiable paths move on to the next candidate; a satisfiable path
                    // either returns a sequence or throws.
                    path = pathfinder.getNext();
                }
            }
        } catch (Exception e) {
            // Any exception, including those thrown above, is rethrown wrapped in a
            // RuntimeException, so the caller sees a failure rather than null.
            throw new RuntimeException(e);
        }

        // Reached when the pathfinder runs out of paths; null tells getNextSequenceIterator to try
        // another transition.
        logger.log(LogLevel.INFO, logEntryHeader + ": the transition " + transition + " hasn't been covered");
        return null;
    }

    private TestVector fillUnusedInputsRandomly(Efsm efsm, TestVector inputVector) {
        Transaction randomlyFilledTransaction = new Transaction();

        logger.log(LogLevel.INFO, logEntryHeader + ": generating random values for unused inputs");

        Collection<Event> events = inputVector.getEventList().getEvents();
        // Names of event variables are collected so they are never given random data values.
        Set<String> eventNames = new HashSet<>(events.size());
        for (Event event : events) {
            eventNames.add(event.getRangedVariable().getName());
        }

        for (String inputName : efsm.getInputDataTypes().keySet()) {
            // Skips inputs already set by a transaction in the vector or driven as events.
            if (!inputVector.containsVariable(inputName) && !eventNames.contains(inputName)) {
                randomlyFilledTransaction.addVariable(inputName, new NodeValue(Random.newValue(efsm.getInputDataType(inputName))));
            }
        }

        // An empty transaction is not added, so a vector with every input already set keeps its
        // transaction list unchanged.
        if (!randomlyFilledTransaction.isEmpty()) {
            inputVector.addTransaction(randomlyFilledTransaction);
            logger.log(LogLevel.INFO, logEntryHeader + ": randomly generated transaction: " + randomlyFilledTransaction);
        } else {
            logger.log(LogLevel.INFO, logEntryHeader + ": all inputs are already set");
        }

        // Returns the same vector it was given, now with the extra transaction.
        return inputVector;
    }
}
