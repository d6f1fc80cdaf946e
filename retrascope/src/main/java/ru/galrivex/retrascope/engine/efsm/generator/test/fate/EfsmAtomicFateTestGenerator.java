package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.util.EdgeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.Constraint;
import ru.galrivex.fortress.solver.constraint.ConstraintCombiner;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.engine.basis.AtomicTestGenerator;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.generator.test.TestGeneratorUtils;
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction.NearestUncoveredEfsmTransitionChooser;
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction.RandomEfsmTransitionChooser;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

/**
 * Implements a FATE test generation algorithm for a single EFSM.
 */
public class EfsmAtomicFateTestGenerator extends AtomicTestGenerator
{
    private final Logger logger;
    private final String logEntryHeader; // Log entry header.

    /**
     * Stores information collected during the simulation of the model up to each
     * covered transition: a subsequence that covers the transition, the index of the
     * vector traversing the transition in this subsequence, the source and the
     * destination states snapshots.
     */
    private Map<EfsmTransition, ReachabilityInformation> reachabilityInformation;

    // Coverage achieved by the moment.
    private EfsmTransitionCoverage coverage;

    // Variable renaming suffix (backjumping heuristic).
    private static final String VARIABLE_RENAMING_SUFFIX = "_renamed";

    private final int maxSequenceLength; // Maximum sequence length.
    private final int maxSequencesAmount; // Maximum sequences amount (random phase).
    /**
     * This counts random sequences that reached maxSequenceLength, not vectors.
     */
    private int generatedSequencesAmount; // Number of sequences generated in the random phase.
    private Sequence currentSequence; // A sequence to be filled further.

    // Simulator for the model under test.
    private final EfsmSimulator simulator;

    // Inputs fixed previously.
    private TestVector fixedVector;

    // Dependency graphs.
    private final DirectedSparseGraph<EfsmTransition, DependencyGraphEdge> controlDependencyGraph;
    private final DirectedSparseGraph<EfsmTransition, DependencyGraphEdge> dataDependencyGraph;
    private boolean wasForcedToChangeDirection; // Shows whether the algorithm was forced to change the direction during the generation of the last input vector.

    // Nearest uncovered transition chooser for the directed phase.
    private NearestUncoveredEfsmTransitionChooser directedChooser;

    /**
     * Creates a test generator for the specified atomic EFSM.
     * 
     * @param efsm <code>Efsm</code> to be processed.
     * @param sequenceLength Maximum length of a sequence.
     * @param maxSequencesAmount Maximum sequences amount.
     */
    public EfsmAtomicFateTestGenerator(Efsm efsm, int sequenceLength, int maxSequencesAmount)
    {
        logEntryHeader = "FATE." + efsm.getName();
        logger = Log.getLogger(this.getClass());

        // The simulator must exist before the dependency graphs are built, since both detection
        // methods read the model through it. logEntryHeader and logger are set first because those
        // methods log.
        this.simulator = new EfsmSimulator(efsm);
        simulator.reset();

        this.maxSequenceLength = sequenceLength;
        this.maxSequencesAmount = maxSequencesAmount;
        generatedSequencesAmount = 0;
        currentSequence = new Sequence();

        fixedVector = null;

        controlDependencyGraph = detectControlDependencies();
        dataDependencyGraph = detectDataDependencies();

        coverage = new EfsmTransitionCoverage(efsm);
        // The map is keyed by transition, so it holds at most one entry per transition, and a
        // later traversal replaces the earlier entry.
        reachabilityInformation = new HashMap<>(efsm.getTransitions().size());

        this.directedChooser = null;
    }

    /**
     * Returns EFSM simulated by this generator.
     * 
     * @return EFSM simulated by this generator.
     */
    public Efsm getEfsm()
    {
        return simulator.getStaticModel();
    }

    /**
     * Returns coverage achieved by the moment.
     * 
     * @return <code>EfsmTransitionCoverage</code> achieved by the moment.
     */
    @Override
    public EfsmTransitionCoverage getCoverage()
    {
        return coverage;
    }

    /**
     * Sets values of inputs in the next input vector. This is required
     * for the test generation with serial connections.
     * 
     * @param vector Inputs values and events to be set in the next vector.
     */
    public void fixInputs(TestVector vector)
    {
        this.fixedVector = vector;
    }

    /**
     * Returns the number of vectors in a random sequence.
     */
    int getMaxSequenceLength()
    {
        return maxSequenceLength;
    }

    /**
     * Returns whether the current sequence has reached the maximum length.
     * 
     * @return Whether current sequence for this generator has been finished.
     */
    boolean isCurrentSequenceFinished()
    {
        // Equality is enough because generateInputVectorRandomly starts a new sequence as soon as
        // the length reaches the maximum.
        return (currentSequence.getLength() == maxSequenceLength);
    }

    /**
     * Returns a sequence iterator compatible with the simulator.
     * 
     * @return Sequence iterator or <code>null</code> if we have already reached the full coverage.
     */
    @Override
    public Iterator<TestVector> getNextSequenceIterator()
    {
        // generatedSequencesAmount grows only when a random sequence reaches maxSequenceLength.
        // The directed phase therefore starts after maxSequencesAmount complete random sequences,
        // and immediately when maxSequencesAmount is 0 or less.
        if (generatedSequencesAmount < maxSequencesAmount)
        {
            // Use the random phase algorithm firstly.
            return new RandomFateSequenceIterator(this);
        }

        // Use the directed phase algorithm later.
        if (!coverage.isFull())
        {
            // If the nearest uncovered transition chooser hasn't been initialized yet,
            // do it.
            if (directedChooser == null)
            {
                // The chooser is created on the first directed call, so it starts from the
                // coverage left by the random phase.
                directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(), coverage);
            }

            for (EfsmTransition transition = directedChooser.chooseNext(); transition != null;
                 transition = directedChooser.chooseNext())
            {
                currentSequence = generateSequenceDirectionally(transition);

                if (currentSequence != null)
                {
                    // A new chooser is built after each success so that the next choice reflects
                    // the coverage just added. Candidates that failed are passed over by moving on
                    // to chooseNext.
                    directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(), coverage);
                    return currentSequence.getVectors().iterator();
                }
            }

            // We can't generate a sequence to increase the coverage.
            return null;
        }

        // We have reached the full coverage.
        return null;
    }

    /**
     * Generates the next input vector using the random algorithm and returns it.
     * If no transition can be traversed from the current state, an empty vector
     * is applied.
     * 
     * @return The next input vector.
     */
    TestVector generateInputVectorRandomly()
    {
        if (currentSequence.getLength() == 0)
        {
            logger.log(LogLevel.INFO, logEntryHeader + ": generating a new random sequence");
        }
        logger.log(LogLevel.INFO, logEntryHeader + ": generating a new random input vector. Current coverage: " + coverage);

        // generateInputsForTransition writes this flag only on its failure paths, so it must be
        // cleared before the attempts for this vector.
        wasForcedToChangeDirection = false; // No attempts have been made yet.

        TestVector vector = null;
        if (simulator.getCurrentState() == null)
        {
            // The simulator has no state until the reset guarded action fires, so the first
            // vector of a sequence enables it.
            vector = enableReset();
        }
        else
        {
            // Create a transition chooser.
            RandomEfsmTransitionChooser chooser = new RandomEfsmTransitionChooser(simulator.getStaticModel(),
                                                                                  simulator.getCurrentState(),
                                                                                  generatedSequencesAmount);

            // Try to traverse the next transition.
            for (EfsmTransition transition = chooser.chooseNext(); transition != null;
                 transition = chooser.chooseNext())
            {
                vector = tryToTraverseTransition(transition, currentSequence);

                if (vector != null)
                {
                    break;
                }
            }
        }

        // When no transition from the current state can be solved, an empty vector is still
        // applied and recorded. The sequence therefore grows by one on every call.
        if (vector == null)
        {
            // Nothing to traverse from the current state.
            
            // Create an empty vector for the advancement.
            vector = new TestVector();

            // Apply the empty vector to the simulator.
            simulator.setInputValues(vector.getTransactions());
            simulator.processEvents(vector.getEventList());
        }

        currentSequence.addVector(vector);

        // If the maximum length is reached, restart the exploration.
        if (currentSequence.getLength() == maxSequenceLength)
        {
            // Reaching the limit starts the next random sequence from the initial state. The
            // finished Sequence object stays referenced from the reachability information of the
            // transitions it covered.
            currentSequence = new Sequence();
            simulator.reset();

            // This counter is the only thing that moves getNextSequenceIterator from the random
            // phase to the directed one.
            ++generatedSequencesAmount;
        }

        // Fixed inputs apply to a single vector and are cleared once it has been generated.
        fixedVector = null;
        return vector;
    }

    /**
     * Generates a sequence to cover an uncovered transition or returns <code>null</code>
     * if we haven't succeeded in generating such a sequence.
     * 
     * @param transition Transition to be covered with the sequence generated.
     * @return Sequence generated or <code>null</code>, if we haven't succeeded in generating
     * such a sequence.
     */
    private Sequence generateSequenceDirectionally(EfsmTransition transition)
    {
        Efsm efsm = simulator.getStaticModel();
        Collection<EfsmTransition> coveredTransitions = coverage.getCoveredTransitions();

        logger.log(LogLevel.INFO, logEntryHeader + ": generating a sequence to cover the transition: " + transition);

        // The target is approached through one covered incoming transition when possible. If none
        // is covered, or the first one tried fails, backjumping is used instead.
        if (!transition.getSourceState().equals(simulator.getStaticModel().getInitialState()))
        {
            // The source state isn't initial, so a leading transition has to be traversed first.
            
            // Iterate over all incoming edges trying to find a leading transition to be covered.
            for (EfsmTransition leadingTransition : efsm.getIncoming(transition.getSourceState()))
            {
                if (coveredTransitions.contains(leadingTransition))
                {
                    // This transition has already been covered. We can reach it directly. And, possibly, we can traverse
                    // our target transition. 
                    ReachabilityInformation reachabilityInformation = this.reachabilityInformation.get(leadingTransition);
                    
                    // Simulate the model to the end state of the leading transition and
                    // try to traverse our target transition.
                    logger.log(LogLevel.INFO, logEntryHeader + ": simulating the model to the end state of " +
                                              "the transition: " + leadingTransition);
                    // The destination snapshot of the leading transition puts the simulator in the
                    // target's source state, with the register values it had then. This must
                    // precede tryToTraverseTransition, which solves against those values.
                    reach(reachabilityInformation, true);

                    // Create a subsequence.
                    Sequence sequence = new Sequence();
                    // The bound is inclusive because the destination snapshot was loaded, and
                    // vectors 0 to vectorNumber are exactly the ones leading to that state. With
                    // vectorNumber 3 this copies four vectors.
                    for (int i = 0; i <= reachabilityInformation.vectorNumber; ++i)
                    {
                        sequence.addVector(reachabilityInformation.sequence.getVector(i));
                    }

                    // Try to traverse our target transition.
                    TestVector vector = tryToTraverseTransition(transition, sequence);

                    if (vector != null)
                    {
                        sequence.addVector(vector);
                        return sequence;
                    }

                    // Only the first covered leading transition is tried.
                    break;
                }
            }

            // We haven't been able to find a suitable transition and traverse it. Now, we have to
            // use the backjumping heuristic.
            return coverByBackjumping(transition);
        }
        else
        {
            // The current state is initial, so we should not traverse any leading transitions.
            // We can only try to traverse our original transition.
            simulator.reset(); // Reset, just in case.

            Sequence sequence = new Sequence();
            // The simulator enters the initial state by the reset guarded action, so the sequence
            // starts with a vector enabling it. tryToTraverseTransition reads register values from
            // the simulator, so this must happen before that call.
            TestVector resetVector = enableReset();
            if (resetVector != null)
            {
                sequence.addVector(resetVector);
            }
            TestVector vector = tryToTraverseTransition(transition, sequence);

            if (vector != null)
            {
                sequence.addVector(vector);
                return sequence;
            }

            // Unable to traverse the transition directly. Use the backjumping heuristic.
            return coverByBackjumping(transition);
        }
    }

    /**
     * Generates a vector enabling the reset guarded action and applies it to the simulator.
     *
     * @return The vector or <code>null</code>, if the reset guard cannot be enabled.
     */
    private TestVector enableReset()
    {
        TestVector vector = generateInputsForTransition(simulator.getStaticModel().getResetGuardedAction(), null);

        if (vector != null)
        {
            simulator.setInputValues(vector.getTransactions());
            simulator.processEvents(vector.getEventList());
        }

        return vector;
    }

    /**
     * Tries to find a leading transition in the EFSM for the target transition and
     * to cover it in a such way that the variable used in it will be redefined to
     * suit the target transitions and traversing both becomes consistent.
     * @param transition A target transition.
     * @return Subsequence reaching the source state of the target transition and
     * traversing it or <code>null</code>, if we haven't succeeded in generating
     * such a sequence.
     */
    private Sequence coverByBackjumping(EfsmTransition transition)
    {
        logger.log(LogLevel.INFO, logEntryHeader + ": using backjumping to cover the transition: " + transition);
        Guard guard = transition.getGuardedAction().getGuard();
        Efsm efsm = simulator.getStaticModel();

        // Iterate over all incoming edges trying to find a leading transition to be covered.
        for (DependencyGraphEdge incomingEdge : controlDependencyGraph.getInEdges(transition))
        {
            // The source of an in-edge is a transition defining a register that the target guard
            // reads, and the edge label names that register.
            EfsmTransition definingTransition = controlDependencyGraph.getSource(incomingEdge);

            // We can cover only those transitions, containing variables we are interested in,
            // that have been covered by the moment.
            if (coverage.getCoveredTransitions().contains(definingTransition))
            {
                logger.log(LogLevel.INFO, logEntryHeader + ": the transition " + definingTransition + " " +
                                          "defining the variable " + incomingEdge.label + " is covered. " +
                                          "Trying it");

                // Find the shortest path from the destination state of the defining transition to
                // the source state of our target transition. This path will be traversed after the
                // defining transition goes in such a way that the defined inputs fit the transitions
                // within the path and the target transition.
                List<EfsmTransition> path = efsm.getShortestPath(definingTransition.getDestinationState(),
                                                                 transition.getSourceState(),
                                                                 Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT);
                logger.log(LogLevel.INFO, logEntryHeader + ": the shortest path from the " +
                                          "destination state of the defining transition to " +
                                          "the source state of the target transition: " + path);

                // Simulate the model to the source state of the defining transition.
                ReachabilityInformation reachabilityInformation = this.reachabilityInformation.get(definingTransition);
                logger.log(LogLevel.INFO, logEntryHeader + ": simulating the model to the source state " +
                                          "of the defining transition");
                // The defining transition is traversed again with new inputs, so its source state
                // is restored. generateInputsForTransition reads register values from the
                // simulator, so this load must come before the solver runs.
                reach(reachabilityInformation, false);

                // Create a predicate that must be satisfied by an input vector.
                Set<Node> predicates = new HashSet<>();
                // This is the expression the defining transition assigns to the register named by
                // the edge label.
                Node variableDefinition = definingTransition.getGuardedAction().getAction().
                                                     getResultingSubstitutions().get(incomingEdge.label);

                // Rename the other variables of the predicates for the backjumping heuristic.
                for (Node predicate : guard.getPredicates())
                {
                    // Extract variables from the predicate.
                    Set<NodeVariable> predicateVariables = new HashSet<>(ExprUtils.getVariables(predicate));

                    // For every guard conjunct mentioning the register, the register is tied to
                    // the assigned expression. The conjunct's other variables get the renaming
                    // suffix, which makes them fresh solver variables that share no names with the
                    // defining transition's inputs. Example: conjunct r > x with r := a + 1 yields
                    // r == a + 1 and r > x_renamed. Conjuncts that do not mention the register are
                    // dropped.
                    Node renamedPredicate = predicate;
                    boolean matching = false;

                    for (NodeVariable variable : predicateVariables)
                    {
                        String variableName = variable.getName();

                        if (variableName.equals(incomingEdge.label))
                        {
                            matching = true;
                            predicates.add(new NodeOperation(StandardOperation.EQ, 
                                                             new Node[] { variable, variableDefinition }));
                        }
                        else
                        {
                            // Rename the variable, if it is not like the defining variable of the
                            // defining transition.
                            NodeVariable renamedVariable =
                                new NodeVariable(new Variable(variableName + VARIABLE_RENAMING_SUFFIX,
                                                              variable.getDataType()));
                            renamedPredicate = Transformer.substitute(renamedPredicate, variableName, renamedVariable);
                        }
                    }

                    // At least one variable in the conjunct matched the defining
                    // variable, so we can use it.
                    if (matching)
                    {
                        predicates.add(renamedPredicate);
                    }
                }

                // Combine the predicates with a big conjunction.
                Node additionalExpression = ExprUtils.getConjunction(predicates.toArray(new Node[predicates.size()]));

                // Try to generate inputs for the defining transition so that it is consistent with our target
                // transition.
                TestVector vector = generateInputsForTransition(definingTransition, additionalExpression);

                // These inputs were solved without tryToTraverseTransition, so this step marks no
                // coverage, stores no reachability information and fills no unused inputs
                // randomly. The vector is applied by hand so that the simulator reaches the
                // destination of the defining transition before the path is walked.
                if (vector != null)
                {
                    // Traverse the defining transition.
                    simulator.setInputValues(vector.getTransactions());
                    simulator.processEvents(vector.getEventList());

                    logger.log(LogLevel.INFO, logEntryHeader + ": the transitions are consistent. " +
                                              "Traversing a path between them");

                    // Create a new subsequence from the vectors preceding the defining transition,
                    // add the input vector for the defining transition and try to traverse the
                    // whole path consistently.
                    Sequence sequence = new Sequence();

                    // The bound is exclusive because the stored vector at vectorNumber traversed
                    // the defining transition with the old inputs. It is replaced below by the
                    // newly solved vector, which matches the source snapshot loaded above. With
                    // vectorNumber 3 only vectors 0 to 2 are kept.
                    for (int i = 0; i < reachabilityInformation.vectorNumber; ++i)
                    {
                        sequence.addVector(reachabilityInformation.sequence.getVector(i));
                    }

                    sequence.addVector(vector);

                    boolean success = true;

                    // Each path transition is solved only against its own guard and the register
                    // values reached so far. Every successful step marks that transition covered
                    // and overwrites its reachability information with this sequence, even if a
                    // later step or the target fails.
                    for (EfsmTransition nextTransition : path)
                    {
                        vector = tryToTraverseTransition(nextTransition, sequence);

                        if (vector == null)
                        {
                            // Unable to traverse the path. We cannot generate a sequence by
                            // backjumping through this transition.
                            success = false;
                            logger.log(LogLevel.INFO, logEntryHeader + ": the path is untraversable");
                            break;
                        }

                        sequence.addVector(vector);
                    }

                    // We have traversed the whole path, now we have to generate inputs for the
                    // target transition.
                    if (success)
                    {
                        // The target guard is solved against the registers produced by the
                        // re-solved defining transition and the path.
                        vector = tryToTraverseTransition(transition, sequence);

                        if (vector != null)
                        {
                            // We have traversed the transition! return the resulting sequence.
                            sequence.addVector(vector);
                            return sequence;
                        }
                        else
                        {
                            logger.log(LogLevel.INFO, logEntryHeader + ": failed to generate inputs " +
                                                      "for the target transition");
                        }
                    }
                }
                else
                {
                    logger.log(LogLevel.INFO, logEntryHeader + ": the transitions aren't consistent");
                }
            }
            else
            {
                logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition " + definingTransition + " " +
                                           "defining the variable " + incomingEdge.label + " isn't covered. " +
                                           "Skipping it");
            }
        }

        // Every covered defining transition is tried in turn, and null is returned when none of
        // them leads to the target. The simulator is left in whatever state the last attempt
        // reached.
        return null;
    }

    /**
     * Reaches the source state of the specified transition or its destination state,
     * based on the corresponding flag's value. It is achieved by loading the
     * snapshot stored beforehand.
     * 
     * @param reachabilityInformation Information on the transition under consideration.
     * @param withLastTransition <code>true</code>, if we have to reach the destination
     * state of the specified transition, or <code>false</code> to simulate the model to
     * its source state.
     */
    private void reach(ReachabilityInformation reachabilityInformation, boolean withLastTransition)
    {
        if (withLastTransition)
        {
            // Reach the destination state.
            simulator.loadSnapshot(reachabilityInformation.destinationStateSnapshot);
        }
        else
        {
            // Reach the source state.
            simulator.loadSnapshot(reachabilityInformation.sourceStateSnapshot);
        }
    }

    /**
     * Tries to traverse the specified transition. Updates the EFSM state and the coverage
     * information on success.
     * 
     * @param transition Transition to be traversed.
     * @param sequence Sequence the traversal belongs to, used to store the reachability
     * information, or <code>null</code>.
     * @return Input vector created during the traversal or <code>null</code>, if the traversal
     * was unsuccessful.
     */
    private TestVector tryToTraverseTransition(EfsmTransition transition, Sequence sequence)
    {
        logger.log(LogLevel.DEBUG, logEntryHeader + ": trying to traverse the transition: " + transition);

        // With no additional expression, only the guard and the current simulator state constrain
        // the inputs.
        TestVector inputVector = generateInputsForTransition(transition, null);
        // A satisfiable guard counts as a traversal: coverage is marked and the vector is applied
        // here, not by the caller.
        if (inputVector != null)
        {
            logger.log(LogLevel.DEBUG, logEntryHeader + ": generating random values for unused inputs");

            // Generate random values for inputs, not used in this transition: the inputs the
            // solver did not assign get random values within their declared ranges, so every model
            // input has a value in the vector.
            TestGeneratorUtils.randomiseUnusedInputs(simulator.getStaticModel().getParentContainer(), inputVector);

            // We can traverse this transition! Log the information on it.
            coverage.markTransitionAsCovered(transition);
            logger.log(LogLevel.INFO, logEntryHeader + ": the transition has been traversed successfully: "
                                      + transition);
            logger.log(LogLevel.INFO, logEntryHeader + ": input vector: " + inputVector);
            logger.log(LogLevel.INFO, logEntryHeader + ": current coverage: " + coverage);

            if (sequence != null)
            {
                // Store the reachability information.
                EfsmSimulationSnapshot sourceStateSnapshot = simulator.makeSimulationSnapshot();

                // The source snapshot is taken before the inputs are applied and the destination
                // snapshot right after, so the two capture the states on either side of the
                // transition. Applying the inputs first would record the same state twice.
                simulator.setInputValues(inputVector.getTransactions());
                simulator.processEvents(inputVector.getEventList());
                // The caller appends this vector only after this method returns, so the current
                // length is exactly the index it will get. With two vectors already in the
                // sequence, the traversing vector becomes index 2. Vectors appended later to the
                // same sequence object leave that index valid.
                reachabilityInformation.put(transition,
                                            new ReachabilityInformation(sequence,
                                                                        sequence.getLength(),
                                                                        sourceStateSnapshot,
                                                                        simulator.makeSimulationSnapshot()));
            }
            else
            {
                // Make the input vector take effect.
                simulator.setInputValues(inputVector.getTransactions());
                simulator.processEvents(inputVector.getEventList());
            }
        }

        return inputVector;
    }

    /**
     * Generates an input vector for the specified transition. The vector generated
     * is consistent with the specified expression and any fixed inputs.
     * 
     * @param guardedAction Guarded action (a transition or the reset) for which we generate the vector.
     * @param additionalExpression Expression to be satisfied by an input vector
     * being generated. Or <code>null</code>, if no special requirements for the
     * vector are presented.
     * @return Input vector for traversing the given transition or <code>null</code>
     * if it isn't consistent with the fixed inputs or the expression specified.
     */
    private TestVector generateInputsForTransition(GuardedAction guardedAction, Node additionalExpression)
    {

        if (fixedVector != null)
        {
            logger.log(LogLevel.DEBUG, logEntryHeader + ": fixed inputs: " + fixedVector);
            EventList gaEventList = new EventList();
            gaEventList.addEvents(guardedAction.getClocks());

            // Clock events that conflict with the fixed vector rule the transition out before the
            // solver is called, and count as a forced change of direction.
            if (!gaEventList.isCompatible(fixedVector.getEventList()))
            {
                logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition isn't compatible with the fixed events");
                wasForcedToChangeDirection = true;
                return null;
            }
        }

        // Create a big expression joining the guard expression with the additional expression. 
        Node guardExpression = guardedAction.getGuard().toNode();

        // Extract variables from the expression.
        Collection<NodeVariable> usedVariables = ExprUtils.getVariables(guardExpression);

        // Substitute inner variables in the guard expression with their values.
        List<NodeBinding.BoundVariable> bindingList = new ArrayList<NodeBinding.BoundVariable>(usedVariables.size());
        boolean intersectionWithFixedVector = false;

        for (NodeVariable usedVariable : usedVariables)
        {
            // Check whether this variable is inner.
            String variableName = usedVariable.getName();

            // Registers are bound to their current simulator values and fixed inputs to their
            // fixed values, while any other variable stays free for the solver. The simulator must
            // therefore already be in the source state of the transition.
            Map<String, NodeValue> innerVariables = simulator.getInnerValues(); 
            if (innerVariables.containsKey(variableName))
            {
                bindingList.add(NodeBinding.bindVariable(usedVariable, innerVariables.get(variableName)));
            }
            else if (fixedVector != null && fixedVector.containsVariable(variableName))
            {
                // The variable isn't inner, but it is fixed. Add it to the binding map
                // but set the flag indicating that if the bindings could not be traversed
                // consistently, then we should try to traverse it from another state.
                intersectionWithFixedVector = true;
                // This records that a failure may be caused by the fixed values rather than by the
                // guard itself.
                bindingList.add(NodeBinding.bindVariable(usedVariable, fixedVector.getValue(variableName)));
            }
        }

        // Make the substitutions to eliminate variables where possible.
        guardExpression = Transformer.substituteAllBindings(new NodeBinding(guardExpression, bindingList));

        // Build a constraint.
        Constraint targetConstraint = ConstraintUtils.newConstraint(guardExpression);

        // Log before adding the additional expression.
        StringBuilder logMessageBuilder = new StringBuilder(logEntryHeader);
        logMessageBuilder.append(": trying to generate an input vector for the guard expression ");
        logMessageBuilder.append(guardExpression);

        if (additionalExpression != null)
        {
            // Build a constraint for the additional expression.
            Constraint additionalConstraint = ConstraintUtils.newConstraint(additionalExpression);

            logMessageBuilder.append(" with the additional constraint: ").append(additionalConstraint);
            targetConstraint = ConstraintCombiner.makeConjunction(targetConstraint, additionalConstraint);
        }

        // The inputs keep to their declared ranges.
        Efsm efsm = simulator.getStaticModel();
        Set<NodeVariable> freeVariables = new HashSet<>(ExprUtils.getVariables(guardExpression));
        if (additionalExpression != null)
        {
            freeVariables.addAll(ExprUtils.getVariables(additionalExpression));
        }
        for (NodeVariable freeVariable : freeVariables)
        {
            Node invariant = efsm.getInvariantCondition(freeVariable.getName());
            if (invariant != null && efsm.containsInput(freeVariable.getName()))
            {
                targetConstraint = ConstraintCombiner.makeConjunction(targetConstraint, ConstraintUtils.newConstraint(invariant));
            }
        }

        logger.log(LogLevel.DEBUG, logMessageBuilder.toString());

        // Run the solver to get the values. Instantiate them with variables defined in the model.
        SolverResult solverResult = ConstraintUtils.solve(targetConstraint);

        if (solverResult.getStatus().equals(SolverResult.Status.SAT))
        {
            // The constraint is satisfiable, create a vector.
            TestVector inputVector = new TestVector();

            // Create a new transaction and add all input variables and values to it.
            Transaction transaction = new Transaction();

            for (Variable variable : solverResult.getVariables())
            {
                String variableName = variable.getName();
                // Only names declared as model inputs go into the transaction, so renamed
                // variables and other free solver variables are dropped.
                if (efsm.getInputDataTypes().containsKey(variableName))
                {
                    transaction.addVariable(variableName, new NodeValue(variable.getData()));
                }
            }

            // Add clock events to the vector.
            inputVector.addEvents(guardedAction.getClocks());

            // Set the created transaction to the vector.
            if (!transaction.isEmpty())
            {
                inputVector.addTransaction(transaction);
            }

            logger.log(LogLevel.DEBUG, logEntryHeader + ": the input vector has been generated successfully: " +
                                       inputVector);
            return inputVector;
        }
        else
        {
            // We haven't been able to generate a vector within the current state. The direction
            // is considered forced to change only if the guard used previously fixed inputs.
            logger.log(LogLevel.DEBUG, logEntryHeader + ": failed to generate an input vector");
            // The flag is set when the guard used fixed input values. An unsatisfiable guard
            // without fixed inputs leaves it unchanged, as success does.
            wasForcedToChangeDirection |= intersectionWithFixedVector;
            return null;
        }
    }

    /**
     * Returns whether the algorithm was forced to change the direction during the generation
     * of the last input vector, i.e. whether an attempt to generate an input vector with
     * respect to fixed inputs failed.
     * 
     * @return Whether the algorithm was forced to change the direction during the generation
     * of the last input vector.
     */
    public boolean wasForcedToChangeDirection()
    {
        return wasForcedToChangeDirection;
    }

    /**
     * Represents a single edge within dependency graphs, allowing
     * them to have labels showing which variables force each edge
     * to be included into the corresponding graph.
     */
    private class DependencyGraphEdge
    {
        /**
         * This is the name of the register that links the two transitions. coverByBackjumping uses
         * it to look up the expression assigned by the defining transition.
         */
        public final String label;

        /**
         * Constructs an edge for the dependency graph.
         * @param edgeLabel Edge label.
         */
        public DependencyGraphEdge(String edgeLabel)
        {
            this.label = edgeLabel;
        }
    }

    /**
     * Detects control dependencies between transitions in the model processed.
     * @return Control dependency graph for this model.
     */
    private DirectedSparseGraph<EfsmTransition, DependencyGraphEdge> detectControlDependencies()
    {
        logger.log(LogLevel.INFO, logEntryHeader + ": detecting control dependencies");

        DirectedSparseGraph<EfsmTransition, DependencyGraphEdge> controlDependencyGraph
            = new DirectedSparseGraph<EfsmTransition, DependencyGraphEdge>();
        Efsm efsm = simulator.getStaticModel();

        for (EfsmTransition transition : efsm.getTransitions())
        {
            logger.log(LogLevel.DEBUG, logEntryHeader + ": processing the transition " + transition);

            // Every transition becomes a vertex, even one without dependencies.
            if (!controlDependencyGraph.containsVertex(transition))
            {
                // Add the transition as an independent vertex, if needed.
                controlDependencyGraph.addVertex(transition);
            }

            // We are interested in the guard expression, containing registers.
            for (NodeVariable usedVariable : transition.getGuardedAction().getGuardUses())
            {
                String usedVariableName = usedVariable.getName();
                logger.log(LogLevel.DEBUG, logEntryHeader + ": processing the variable " + usedVariableName);

                // Check the variable type.
                final Object varData = usedVariable.getUserData();
                // Only registers read by the guard create edges. Each edge runs from a transition
                // defining the register to this one and is labelled with the register name.
                if (varData instanceof VariableData)
                {
                    if (((VariableData)varData).getVariableType() == VariableType.REG)
                    {
                        // This variable is inner. Find its definition in the model.
                        for (EfsmTransition definingTransition : EfsmAnalyser.findDefinitions(efsm, transition, usedVariableName))
                        {
                            // We have found the transition defining this variable for the current one.
                            // Add it to the graph with a directed edge labeled by the variable used.
                            if (!controlDependencyGraph.containsVertex(definingTransition))
                            {
                                controlDependencyGraph.addVertex(definingTransition);
                            }

                            DependencyGraphEdge edge = new DependencyGraphEdge(usedVariableName);
                            controlDependencyGraph.addEdge(edge, definingTransition, transition, EdgeType.DIRECTED);
                        }
                    }
                    else
                    {
                        logger.log(LogLevel.DEBUG, logEntryHeader + ": the variable " + usedVariableName + " " +
                                                   "isn't inner. Skipping it");
                        continue;
                    }
                }
                else
                {
                    // User data other than VariableData aborts construction of the generator with
                    // an exception.
                    throw new IllegalArgumentException(String.format("Incorrect data type: %s.", varData.getClass()));
                }
            }
        }

        logger.log(LogLevel.INFO, logEntryHeader + ": control dependencies have been processed successfully");
        return controlDependencyGraph;
    }

    /**
     * Detects data dependencies between transitions in the model processed.
     * @return Data dependency graph for this model.
     */
    private DirectedSparseGraph<EfsmTransition, DependencyGraphEdge> detectDataDependencies()
    {
        logger.log(LogLevel.INFO, logEntryHeader + ": detecting data dependencies");

        DirectedSparseGraph<EfsmTransition, DependencyGraphEdge> dataDependencyGraph
            = new DirectedSparseGraph<EfsmTransition, DependencyGraphEdge>();
        Efsm efsm = simulator.getStaticModel();

        for (EfsmTransition transition : efsm.getTransitions())
        {
            logger.log(LogLevel.DEBUG, logEntryHeader + ": processing the transition " + transition);

            if (!dataDependencyGraph.containsVertex(transition))
            {
                // Add the transition as an independent vertex, if needed.
                dataDependencyGraph.addVertex(transition);
            }

            // We are interested in the action, containing registers.
            for (NodeVariable usedVariable : transition.getGuardedAction().getUsesByAction())
            {
                String usedVariableName = usedVariable.getName();
                logger.log(LogLevel.DEBUG, logEntryHeader + ": processing the variable " + usedVariableName);

                // Check the variable type.
                final Object varData = usedVariable.getUserData();
                // This mirrors the control dependency graph, but it is built from the variables
                // read by the action rather than by the guard.
                if (varData instanceof VariableData)
                {
                    if (((VariableData)varData).getVariableType() == VariableType.REG)
                    {
                        // This variable is inner. Find its definition in the model.
                        for (EfsmTransition definingTransition : EfsmAnalyser.findDefinitions(efsm, transition, usedVariableName))
                        {
                            // We have found the transition defining this variable for the current one.
                            // Add it to the graph with a directed edge labeled by the variable used.
                            if (!dataDependencyGraph.containsVertex(definingTransition))
                            {
                                dataDependencyGraph.addVertex(definingTransition);
                            }

                            DependencyGraphEdge edge = new DependencyGraphEdge(usedVariableName);
                            dataDependencyGraph.addEdge(edge, definingTransition, transition, EdgeType.DIRECTED);
                        }
                    }
                    else
                    {
                        logger.log(LogLevel.DEBUG, logEntryHeader + ": the variable " + usedVariableName + " " +
                                                   "isn't inner. Skipping it");
                        continue;
                    }
                }
                else
                {
                    throw new IllegalArgumentException(String.format("Incorrect data type: %s.", varData.getClass()));
                }
            }
        }

        logger.log(LogLevel.INFO, logEntryHeader + ": data dependencies have been processed successfully");
        return dataDependencyGraph;
    }
}
