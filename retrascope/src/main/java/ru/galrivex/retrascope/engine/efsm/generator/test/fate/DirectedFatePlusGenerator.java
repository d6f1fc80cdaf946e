/*
 * Generates test sequences that cover the transitions of an EFSM, one target transition per call,
 * steered toward the nearest uncovered transition picked by a
 * NearestUncoveredEfsmTransitionChooser. A target is first tried as a single step: after a reset
 * when it leaves the initial state, or otherwise from the state right after a recorded firing of
 * one of its incoming transitions. If that fails, the generator backjumps along control
 * dependencies to a covered transition that defines a variable the target depends on, and solves
 * the path from there, unrolling loops for counter variables. Each transition fired beyond a
 * copied prefix records a ReachabilityInformation holding simulator snapshots taken before and
 * after it, and later attempts restore those snapshots instead of replaying sequences. Path
 * solving binds register values from the simulator's current state, so a snapshot must be loaded,
 * or the reset simulated, before a path is solved.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.Constraint;
import ru.galrivex.fortress.solver.constraint.ConstraintCombiner;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.engine.basis.AtomicTestGenerator;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.generator.test.TestGeneratorUtils;
import ru.galrivex.retrascope.engine.efsm.generator.test.Substitutor;
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction.NearestUncoveredEfsmTransitionChooser;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

/**
 * This class represents a test generator for EFSM models. This class uses an improved FATE algorithm
 * based on control dependency analysis and test reuse, directed towards the nearest uncovered transition.
 */
public class DirectedFatePlusGenerator extends AtomicTestGenerator {
    private final Logger logger;
    private final String logEntryHeader;
    /**
     * Every recorded way to fire each transition: the sequence that fires it, the index of its
     * vector, and the snapshots before and after it. New entries are added as sequences are
     * generated.
     */
    private final Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInformation;
    /**
     * Per target transition, the reachability entries whose backjump path proved unsatisfiable.
     * Both search methods skip these entries, and the set is dropped once the target is covered by
     * a single step.
     */
    private final Map<EfsmTransition, Set<ReachabilityInformation>> testedReachabilityInformation;
    /**
     * Transitions count as covered once a generated sequence fires them, or when they are supplied
     * with reachability information at construction.
     */
    private EfsmTransitionCoverage coverage;
    private final EfsmSimulator simulator;
    /**
     * An edge runs from a transition that defines the edge's variable to a transition that depends
     * on it. coverByBackjumping walks the in-edges of a target.
     */
    private final DirectedSparseGraph<EfsmTransition, VariableDependency> controlDependencyGraph;
    /**
     * Loops per variable. A variable counts as a counter for a defining transition only when one
     * of its loops starts with that transition.
     */
    private final Map<NodeVariable, Set<List<EfsmTransition>>> counters;
    /**
     * Built lazily on the first request, and rebuilt only after a sequence has been generated, so
     * that it sees the new coverage.
     */
    private NearestUncoveredEfsmTransitionChooser directedChooser;
    /**
     * Maximum number of loop iterations that traverseMixedLoop chains before it gives up. A value
     * of 0 makes every counter-based attempt fail.
     */
    private final int loopLimit;

    /**
     * Seeds coverage from the keys of the supplied reachability map, so that those transitions are
     * never chosen as targets. The map itself is copied shallowly: its inner sets remain the
     * caller's and gain entries as new firings are recorded.
     */
    public DirectedFatePlusGenerator(Efsm efsm, int loopLimit, Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInformation) {
        logEntryHeader = "EFSM.FATE+.DirectedGenerator." + efsm.getName();
        logger = Log.getLogger(getClass());
        simulator = new EfsmSimulator(efsm);
        EfsmAnalyser efsmAnalyser = new EfsmAnalyser(efsm);
        controlDependencyGraph = efsmAnalyser.getControlDependencyGraph();
        counters = efsmAnalyser.getCounters();
        coverage = new EfsmTransitionCoverage(efsm);
        for (EfsmTransition coveredTransition : reachabilityInformation.keySet()) {
            coverage.markTransitionAsCovered(coveredTransition);
        }
        // HashMap's copy constructor copies only the map, so later puts of new transitions stay
        // local while additions to existing sets are shared.
        this.reachabilityInformation = new HashMap<EfsmTransition, Set<ReachabilityInformation>>(reachabilityInformation);
        testedReachabilityInformation = new HashMap<EfsmTransition, Set<ReachabilityInformation>>();
        directedChooser = null;
        this.loopLimit = loopLimit;
    }

    public Efsm getEfsm() {
        return simulator.getStaticModel();
    }

    @Override
    public EfsmTransitionCoverage getCoverage() {
        return coverage;
    }

    /**
     * Returns the vectors of one new sequence, or null when coverage is full or no transition
     * offered by the chooser could be covered. A failed target leaves the chooser as it is, so the
     * chooser moves on to its next candidate.
     */
    @Override
    public Iterator<TestVector> getNextSequenceIterator() {
        if (!coverage.isFull()) {
            if (directedChooser == null) {
                directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(), coverage);
            }
            // Candidates are drawn until one yields a sequence. A null from the chooser ends the
            // search.
            for (EfsmTransition transition = directedChooser.chooseNext(); transition != null; transition = directedChooser.chooseNext()) {
                Sequence sequence = generateSequence(transition);
                if (sequence != null) {
                    // A test sequence has been generated and the coverage has changed,
                    // so the chooser is rebuilt with regard to the new coverage.
                    directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.
                            getStaticModel(), coverage);
                    return sequence.getVectors().iterator();
                }
            }
        }
        return null;
    }

    /**
     * Resets the simulator and solves the reset guard against the freshly reset register values.
     * Returns null when that guard is unsatisfiable. The returned vector is not simulated here;
     * callers apply it themselves.
     */
    private TestVector reset() {
        logger.log(LogLevel.INFO, logEntryHeader + ": resetting the EFSM");
        simulator.reset();
        TestVector vector = enableGuardedAction(simulator.getStaticModel().getResetGuardedAction(), null);
        if (vector != null) {
            logger.log(LogLevel.INFO, logEntryHeader + ": the EFSM has been reset successfully");
        } else {
            logger.log(LogLevel.WARNING, logEntryHeader + ": failed to reset the EFSM");
        }
        return vector;
    }

    /**
     * Tries cheap single-step coverage first and falls back to backjumping when it fails or does
     * not apply. On success the returned sequence has already been simulated, recorded and marked
     * as covered.
     */
    private Sequence generateSequence(EfsmTransition transition) {
        Efsm efsm = simulator.getStaticModel();
        logger.log(LogLevel.INFO, logEntryHeader + ": generating a sequence to cover the transition: " + transition);
        // Transitions leaving the initial state need only a reset as a prefix. Any other
        // transition needs an already covered incoming transition whose end state can be restored.
        if (transition.getSourceState().equals(simulator.getStaticModel().getInitialState())) {
            // If it is a transition from the initial state, then only a fairly short prefix path
            // can be used for it -- just a reset. Now, the reset is generated; then, the source
            // state is assumed to be reached, and the transition under consideration is simulated
            // immediately.
            TestVector vector = reset();
            if (vector != null) {
                // Simulating the reset vector puts the post-reset register values into the
                // simulator, which fillExpression then reads while solving the one-step path.
                simulator.setInputValues(vector.getTransactions());
                simulator.processEvents(vector.getEventList());
                // Now we consider that the EFSM has been successfully reset.
                Sequence sequence = new Sequence();
                sequence.addVector(vector);
                List<EfsmTransition> pseudoPath = new ArrayList<EfsmTransition>(1);
                pseudoPath.add(transition);
                // A one-element path yields exactly one vector, at index 0. If it is
                // unsatisfiable, control falls through to backjumping at the end of the method.
                List<TestVector> vectors = traversePath(pseudoPath);
                if (vectors != null) {
                    vector = vectors.get(0);
                    // The snapshot is taken before the transition fires, so a later backjump can
                    // restart from this point and refire the transition with new inputs.
                    EfsmSimulationSnapshot sourceStateSnapshot = simulator.makeSimulationSnapshot();
                    simulator.setInputValues(vector.getTransactions());
                    simulator.processEvents(vector.getEventList());
                    if (simulator.getCurrentState().equals(transition.getDestinationState())) {
                        // All is good, and we can end the test sequence here.
                        Set<ReachabilityInformation> transitionReachabilityInformation =
                                reachabilityInformation.get(transition);
                        if (transitionReachabilityInformation == null) {
                            transitionReachabilityInformation = new HashSet<ReachabilityInformation>();
                            reachabilityInformation.put(transition, transitionReachabilityInformation);
                        }
                        // The entry's vector index is the sequence length before the transition's
                        // own vector is appended. Here that is 1: the reset vector sits at index 0
                        // and the transition's vector will land at index 1.
                        transitionReachabilityInformation.add(new ReachabilityInformation(sequence,
                                sequence.getLength(), sourceStateSnapshot, simulator.makeSimulationSnapshot()));
                        coverage.markTransitionAsCovered(transition);
                        sequence.addVector(vector);
                        return sequence;
                    }
                    else {
                        throw new RuntimeException("Unexpected simulator state: " + simulator.getCurrentState() + " instead of " + transition.getDestinationState());
                    }
                }
            }
        } else {
            // Only covered incoming transitions have recorded end states to start from. Each
            // recorded firing of each of them is tried in turn.
            Set<EfsmTransition> coveredTransitions = coverage.getCoveredTransitions();
            for (EfsmTransition previousTransition : efsm.getIncoming(transition.getSourceState())) {
                if (coveredTransitions.contains(previousTransition)) {
                    for (ReachabilityInformation reachabilityInformation : this.reachabilityInformation.get(previousTransition)) {
                        // Entries that already failed as backjump starting points for this target
                        // are skipped. Failures in this loop are not recorded here.
                        if (testedReachabilityInformation.containsKey(transition) &&
                            testedReachabilityInformation.get(transition).contains(reachabilityInformation)) {
                            continue;
                        }
                        logger.log(LogLevel.INFO, logEntryHeader + ": simulating the model to the end state of the transition: " + previousTransition);
                        // Loads the state right after the incoming transition fired, so the
                        // target's source state is reached and its guard is solved against those
                        // register values.
                        reach(reachabilityInformation, true);
                        List<EfsmTransition> pseudoPath = new ArrayList<EfsmTransition>(1);
                        pseudoPath.add(transition);
                        List<TestVector> vectors = traversePath(pseudoPath);
                        if (vectors != null) {
                            TestVector vector = vectors.get(0);
                            Sequence sequence = new Sequence();
                            // The inclusive bound also copies the incoming transition's own
                            // vector, at index vectorNumber, because the restored state lies after
                            // it. Example: vectorNumber 1 copies the vectors at indices 0 and 1.
                            for (int i = 0; i <= reachabilityInformation.vectorNumber; i++) {
                                sequence.addVector(reachabilityInformation.sequence.getVector(i));
                            }
                            // The new sequence is a fresh object: the copied prefix is shared by
                            // vector, while the recorded sequence stays as it was.
                            EfsmSimulationSnapshot sourceStateSnapshot = simulator.makeSimulationSnapshot();
                            simulator.setInputValues(vector.getTransactions());
                            simulator.processEvents(vector.getEventList());
                            if (simulator.getCurrentState().equals(transition.getDestinationState())) {
                                // It has been successfully reached after the first attempt, and the transition is covered.
                                Set<ReachabilityInformation> transitionReachabilityInformation =
                                        this.reachabilityInformation.get(transition);
                                if (transitionReachabilityInformation == null) {
                                    transitionReachabilityInformation = new HashSet<ReachabilityInformation>();
                                    this.reachabilityInformation.put(transition, transitionReachabilityInformation);
                                }
                                transitionReachabilityInformation.add(new ReachabilityInformation(sequence, sequence.getLength(),
                                        sourceStateSnapshot, simulator.makeSimulationSnapshot()));
                                coverage.markTransitionAsCovered(transition);
                                sequence.addVector(vector);
                                // Once the target is covered, its failed-attempt records are
                                // dropped, since they no longer affect whether it is chosen.
                                if (this.testedReachabilityInformation.containsKey(transition)) {
                                    this.testedReachabilityInformation.remove(transition);
                                }
                                return sequence;
                            }
                            else {
                                throw new RuntimeException("Unexpected simulator state: " + simulator.getCurrentState() + " instead of " + transition.getDestinationState());
                            }
                        }
                    }
                }
            }
        }
        // Reached when the reset or the one-step solve fails, or when no recorded incoming firing
        // works.
        return coverByBackjumping(transition);
    }

    /**
     * Covers the target by restarting just before a covered transition that defines a variable the
     * target depends on, refiring it with new inputs, and following a path to the target. Every
     * transition on that path is recorded and marked as covered, not only the target. Returns null
     * when every dependency and every recorded firing fails.
     */
    private Sequence coverByBackjumping(EfsmTransition transition) {
        logger.log(LogLevel.INFO, logEntryHeader + ": using backjumping to cover the transition: " + transition);
        final Efsm efsm = simulator.getStaticModel();
        // Each in-edge names one defining transition and the variable it defines. Uncovered
        // definers have no snapshots to start from, so they are skipped.
        for (final VariableDependency dependency : controlDependencyGraph.getInEdges(transition)) {
            EfsmTransition definingTransition = controlDependencyGraph.getSource(dependency);
            NodeVariable dependencyVariable = dependency.getVariable();
            if (coverage.getCoveredTransitions().contains(definingTransition)) {
                // Tries every recorded firing of the definer, skipping those already known to fail
                // for this target.
                for (ReachabilityInformation reachabilityInformation : this.reachabilityInformation.get(definingTransition)) {
                    if (this.testedReachabilityInformation.containsKey(transition) &&
                        this.testedReachabilityInformation.get(transition).contains(reachabilityInformation)) {
                        continue;
                    }
                    logger.log(LogLevel.INFO, logEntryHeader + ": the transition " + definingTransition +
                            " defining the variable " + dependencyVariable.getName() + " is covered. Trying it");
                    // Restores the state before the definer fired, so the definer is part of the
                    // path to be solved and its inputs can be chosen anew.
                    reach(reachabilityInformation, false);
                    // The variable is treated as a counter only when one of its loops begins with
                    // this exact definer. Otherwise a plain path is used.
                    boolean isCounter = false;
                    searchingForCounter: {
                        if (counters.containsKey(dependencyVariable)) {
                            for (List<EfsmTransition> loop : counters.get(dependencyVariable)) {
                                if (loop.get(0).equals(definingTransition)) {
                                    isCounter = true;
                                    break searchingForCounter;
                                }
                            }
                        }
                    }
                    // The path runs from where the definer ends to where the target starts,
                    // weighted by guard and register amount. The target is then appended to finish
                    // it.
                    LinkedList<EfsmTransition> path = new LinkedList<EfsmTransition>(
                            efsm.getShortestPath(definingTransition.getDestinationState(),
                                    transition.getSourceState(),
                                    Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT));
                    logger.log(LogLevel.INFO, logEntryHeader + ": the shortest path from the "
                            + "destination state of the defining transition to the source state of "
                            + "the target transition: " + path);
                    path.addLast(transition);
                    List<TestVector> vectors;
                    if (isCounter) {
                        logger.log(LogLevel.INFO, logEntryHeader + ": the variable "
                                + dependencyVariable.getName() + " is a counter");
                        // traverseLoop may replace the contents of path in place with the full
                        // unrolled loop plus tail. That keeps path index-aligned with the returned
                        // vectors for the simulation below.
                        vectors = traverseLoop(dependencyVariable, definingTransition, path);
                    } else {
                        // Without a counter, the definer is refired first, so the path becomes
                        // definer, connecting path, target.
                        path.addFirst(definingTransition);
                        vectors = traversePath(path);
                    }
                    if (vectors != null) {
                        Sequence sequence = new Sequence();
                        // The exclusive bound omits the definer's old vector at index
                        // vectorNumber, because the solved path fires the definer again with its
                        // own new vector.
                        for (int i = 0; i < reachabilityInformation.vectorNumber; i++) {
                            sequence.addVector(reachabilityInformation.sequence.getVector(i));
                        }
                        logger.log(LogLevel.INFO, logEntryHeader + ": simulating the generated vectors");
                        // Simulates each path transition with the vector at the same index,
                        // checking the state after each one. The path index and the vector index
                        // must stay equal.
                        for (ListIterator<EfsmTransition> i = path.listIterator(); i.hasNext();) {
                            int index = i.nextIndex();
                            EfsmTransition pathTransition = i.next();
                            TestVector vector = vectors.get(index);
                            EfsmSimulationSnapshot sourceStateSnapshot = simulator.makeSimulationSnapshot();
                            simulator.setInputValues(vector.getTransactions());
                            simulator.processEvents(vector.getEventList());
                            if (simulator.getCurrentState().equals(pathTransition.getDestinationState())) {
                                // Everything is OK; we simulate further.
                                Set<ReachabilityInformation> transitionReachabilityInformation =
                                        this.reachabilityInformation.get(pathTransition);
                                if (transitionReachabilityInformation == null) {
                                    transitionReachabilityInformation = new HashSet<ReachabilityInformation>();
                                    this.reachabilityInformation.put(pathTransition, transitionReachabilityInformation);
                                }
                                transitionReachabilityInformation.add(new ReachabilityInformation(sequence,
                                        sequence.getLength(), sourceStateSnapshot, simulator.makeSimulationSnapshot()));
                                // Each intermediate transition gets a snapshot pair and is marked
                                // as covered as well, so later targets can start from any point
                                // along this path.
                                coverage.markTransitionAsCovered(pathTransition);
                                sequence.addVector(vector);
                            }
                            else {
                                throw new RuntimeException("Unexpected simulator state: " + simulator.getCurrentState() + " instead of " + pathTransition.getDestinationState());
                            }
                        }
                        // The sequence returned is one that has already been simulated, ending
                        // right after the target fired.
                        return sequence;
                    } else {
                        // This reachability information is not alive.
                        // Do not use it again.
                        Set<ReachabilityInformation> testedRI = this.testedReachabilityInformation.get(transition);
                        if (testedRI == null) {
                            testedRI = new HashSet<ReachabilityInformation>();
                            this.testedReachabilityInformation.put(transition, testedRI);
                        }
                        testedRI.add(reachabilityInformation);
                    }
                }
            } else {
                logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition " + definingTransition +
                        " defining the variable " + dependency.getVariable().getName() + " isn't covered. Skipping it");
            }
        }
        return null;
    }

    /**
     * Restores the state after the recorded transition fired when withLastTransition is true, and
     * the state before it fired otherwise.
     */
    private void reach(ReachabilityInformation reachabilityInformation, boolean withLastTransition) {
        if (withLastTransition) {
            // Loading the state after processing the last transition of the sequence.
            simulator.loadSnapshot(reachabilityInformation.destinationStateSnapshot);
        } else {
            // Loading the state before processing the last transition of the sequence.
            simulator.loadSnapshot(reachabilityInformation.sourceStateSnapshot);
        }
    }

    /**
     * Solves the whole path as one constraint, starting from the simulator's current registers.
     * Returns one vector per path transition, index-aligned with the path, or null when the
     * constraint is not satisfiable.
     */
    private List<TestVector> traversePath(List<EfsmTransition> path) {
        logger.log(LogLevel.INFO, logEntryHeader + ": the path to be traversed: " + path);
        Efsm efsm = simulator.getStaticModel();
        Substitutor substitutor = new Substitutor(efsm);
        // The Substitutor turns the transitions' guards along the path into a single expression
        // over annotated variables.
        Node pathConstraint = substitutor.backtrack(path);
        logger.log(LogLevel.INFO, logEntryHeader + ": the traverse constraint: " + pathConstraint);
        // Must run against the state the path starts from, because it binds register values read
        // from the simulator at this moment.
        pathConstraint = fillExpression(pathConstraint);
        logger.log(LogLevel.DEBUG, logEntryHeader + ": the constraint to resolve: " + pathConstraint);
        SolverResult solverResult = ConstraintUtils.solve(ConstraintUtils.newConstraint(pathConstraint));
        if (solverResult.getStatus().equals(SolverResult.Status.SAT)) {
            logger.log(LogLevel.INFO, logEntryHeader + ": the path is traversable. Generating input vectors");
            Map<Integer, Map<String, Data>> inputs =
                    Substitutor.deannotateInputs(solverResult.getVariables());
            List<TestVector> vectors = new ArrayList<TestVector>(path.size());
            for (ListIterator<EfsmTransition> i = path.listIterator(); i.hasNext();) {
                int index = i.nextIndex();
                EfsmTransition transition = i.next();
                // A step with no constrained inputs yields null here and gets an empty
                // transaction, which the random fill then completes.
                Map<String, Data> vectorInputs = inputs.get(index);
                Transaction transaction = new Transaction();
                if (vectorInputs != null) {
                    for (Map.Entry<String, Data> input : vectorInputs.entrySet()) {
                        transaction.addVariable(input.getKey(), new NodeValue(input.getValue()));
                    }
                }
                TestVector vector = new TestVector();
                vector.addTransaction(transaction);
                // The transition's clocks become the vector's events, so the simulator advances
                // when the vector is applied.
                vector.addEvents(transition.getGuardedAction().getClocks());
                vector = fillUnusedInputsRandomly(vector);
                vectors.add(vector);
                logger.log(LogLevel.INFO, logEntryHeader + ": generated vector: " + vector);
            }
            return vectors;
        } else {
            logger.log(LogLevel.INFO, logEntryHeader + ": the path is untraversable");
            return null;
        }
    }

    /**
     * Adapts a path constraint to the current state. Annotated register variables are replaced by
     * their current simulator values, and each annotated input gets the input's invariant
     * rewritten onto it. Variables that are neither inputs nor known registers are left free.
     */
    private Node fillExpression(Node expression) {
        Set<NodeVariable> usedVariables = new HashSet<NodeVariable>(ExprUtils.getVariables(expression));
        List<NodeBinding.BoundVariable> bindingList = new ArrayList<NodeBinding.BoundVariable>(usedVariables.size());
        Set<Node> inputConstraints = new HashSet<Node>();
        Efsm efsm = simulator.getStaticModel();
        for (NodeVariable usedVariable : usedVariables) {
            // Annotated names are reduced to model names to look up inputs and registers, while
            // the annotated variable itself is kept for binding and substitution.
            String variableName = Substitutor.deannotateName(usedVariable.getName());
            if (efsm.containsInput(variableName)) {
                Node variableConstraint = efsm.getInvariantCondition(variableName);
                if (variableConstraint != null) {
                    // The invariant is written over the plain input name, so it is rewritten onto
                    // each annotated occurrence. Each step's copy of an input is constrained
                    // separately.
                    inputConstraints.add(Transformer.substitute(variableConstraint,
                            variableName, usedVariable));
                }
            } else {
                Map<String, NodeValue> innerVariables = simulator.getInnerValues();
                if (innerVariables.containsKey(variableName)) {
                    bindingList.add(NodeBinding.bindVariable(usedVariable, innerVariables.get(variableName)));
                }
            }
        }
        // Replacing registers with constants leaves only inputs as unknowns for the solver.
        expression = Transformer.substituteAllBindings(new NodeBinding(expression, bindingList));
        if (!inputConstraints.isEmpty()) {
            Node inputConstraint = ExprUtils.getConjunction(inputConstraints.toArray(new Node[inputConstraints.size()]));
            expression = Node.AND(expression, inputConstraint);
        }
        return expression;
    }

    /**
     * Builds the closed loops that start with the defining transition and hands them to
     * traverseMixedLoop. On success, traverseMixedLoop overwrites tailPath with the full path that
     * was used. Returns null when no loop starts with the definer.
     */
    private List<TestVector> traverseLoop(NodeVariable counter, EfsmTransition definingTransition,
            List<EfsmTransition> tailPath) {
        Set<List<EfsmTransition>> loops = counters.get(counter);
        Set<List<EfsmTransition>> completeLoops = new HashSet<List<EfsmTransition>>(loops.size());
        for (List<EfsmTransition> loop : loops) {
            // First, build the loop that complies with the definingTransition.
            if (loop.get(0).equals(definingTransition)) {
                LinkedList<EfsmTransition> completeLoop = new LinkedList<EfsmTransition>(loop);
                // Makes each loop contiguous by inserting, after each transition, the shortest
                // path to the next transition's source. After the last transition, the path leads
                // back to the first transition's source.
                for (ListIterator<EfsmTransition> i = completeLoop.listIterator(); i.hasNext();) {
                    EfsmTransition currentTransition = i.next();
                    EfsmState sourceState = currentTransition.getDestinationState();
                    EfsmState destinationState;
                    // Peeking next and stepping back leaves the cursor between the current and the
                    // next transition, so add inserts between them and the inserted transitions
                    // are not visited again.
                    if (i.hasNext()) {
                        EfsmTransition nextTransition = i.next();
                        destinationState = nextTransition.getSourceState();
                        i.previous();
                    } else {
                        // The last transition closes the loop back to the source of the definer.
                        // Example: loop [d, x] with d: S1 to S2 and x: S3 to S1 becomes [d, p, x],
                        // where p leads from S2 to S3.
                        destinationState = completeLoop.getFirst().getSourceState();
                    }
                    for (EfsmTransition transition : simulator.getStaticModel().getShortestPath(sourceState,
                            destinationState, Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT)) {
                        i.add(transition);
                    }
                }
                // Rotating moves the definer to the end, so every loop ends with the definer and
                // can be chained directly after a firing of it. The example becomes [p, x, d].
                if (completeLoop.size() > 1) {
                    completeLoop.addLast(completeLoop.removeFirst());
                }
                completeLoops.add(completeLoop);
            }
        }
        // Loop search runs when at least one matching loop exists.
        if (completeLoops.size() > 0) {
            logger.log(LogLevel.INFO, logEntryHeader + ": traversing the loop");
            // Starts the depth-first search with no iterations chosen yet.
            return traverseMixedLoop(completeLoops, new LinkedList<List<EfsmTransition>>(), tailPath);
        }
        else {
            return null;
        }
    }

    /**
     * Searches depth-first for a sequence of loop iterations, at most loopLimit long, after which
     * the tail reaches the target. Example: with loops {A, B} and limit 2 it tries A, then A A and
     * A B, then B, then B A and B B, stopping at the first success.
     */
    private List<TestVector> traverseMixedLoop(Set<List<EfsmTransition>> loops,
            LinkedList<List<EfsmTransition>> currentPath, List<EfsmTransition> tailPath) {
        // Guards the entry: with currentPath already at the limit, no further iteration is added.
        if (currentPath.size() == loopLimit) {
            return null;
        }
        for (List<EfsmTransition> loop : loops) {
            currentPath.addLast(loop);
            List<EfsmTransition> loopPath = new LinkedList<EfsmTransition>();
            // The path starts with the definer, taken from the last element of the loop, followed
            // by the chosen iterations in order. Since each loop ends with the definer, each
            // iteration returns to where the tail begins.
            loopPath.add(loop.get(loop.size() - 1));
            for (List<EfsmTransition> previousLoop : currentPath) {
                loopPath.addAll(previousLoop);
            }
            logger.log(LogLevel.INFO, logEntryHeader + ": checking the loop for consistency: " + loopPath);
            // A prefix whose iterations cannot be fired is neither extended nor combined with the
            // tail.
            if (traversePath(loopPath) != null) {
                logger.log(LogLevel.INFO, logEntryHeader + ": the loop is cosistent. Trying to reach the target transition");
                // The tail runs from the definer's destination to the target, so it fits after the
                // last iteration.
                loopPath.addAll(tailPath);
                List<TestVector> vectors = traversePath(loopPath);
                if (vectors != null) {
                    // The caller reuses the same list as its path, so it is refilled with the full
                    // path, index-aligned with the returned vectors.
                    tailPath.clear();
                    tailPath.addAll(loopPath);
                    return vectors;
                } else if (currentPath.size() < loopLimit) {
                    vectors = traverseMixedLoop(loops, currentPath, tailPath);
                    if (vectors != null) {
                        return vectors;
                    }
                }
            } else {
                logger.log(LogLevel.INFO, logEntryHeader + ": the loop is incosistent");
            }
            currentPath.removeLast();
        }
        return null;
    }

    /**
     * Assigns random values to inputs the vector leaves unset, using the model's parent container.
     * The vector is modified in place and returned.
     */
    private TestVector fillUnusedInputsRandomly(TestVector inputVector) {
        logger.log(LogLevel.DEBUG, logEntryHeader + ": generating random values for unused inputs");
        TestGeneratorUtils.randomiseUnusedInputs(simulator.getStaticModel().getParentContainer(), inputVector);
        return inputVector;
    }

    /**
     * Solves a guard against the current register values, combined with input invariants and an
     * optional extra expression, and builds one vector from the solution. Returns null when the
     * combined constraint is not satisfiable.
     */
    private TestVector enableGuardedAction(GuardedAction guardedAction, Node additionalExpression) {
        Node guardExpression = guardedAction.getGuard().toNode();
        Set<NodeVariable> usedVariables = new HashSet<NodeVariable>(ExprUtils.getVariables(guardExpression));
        List<NodeBinding.BoundVariable> bindingList = new ArrayList<NodeBinding.BoundVariable>(usedVariables.size());
        Set<Node> inputConstraints = new HashSet<Node>();
        Efsm efsm = simulator.getStaticModel();
        for (NodeVariable usedVariable : usedVariables) {
            // Names are used as they are, without deannotation, because a raw model guard refers
            // to plain input and register names.
            String variableName = usedVariable.getName();
            if (efsm.containsInput(variableName)) {
                Node variableConstraint = efsm.getInvariantCondition(variableName);
                if (variableConstraint != null) {
                    inputConstraints.add(variableConstraint);
                }
            } else {
                Map<String, NodeValue> innerVariables = simulator.getInnerValues();
                if (innerVariables.containsKey(variableName)) {
                    bindingList.add(NodeBinding.bindVariable(usedVariable, innerVariables.get(variableName)));
                }
            }
        }
        // Registers found in the simulator are replaced by their current values, leaving the
        // inputs as the unknowns.
        guardExpression = Transformer.substituteAllBindings(new NodeBinding(guardExpression, bindingList));
        Constraint targetConstraint = ConstraintUtils.newConstraint(guardExpression);
        final StringBuilder logMessageBuilder = new StringBuilder(logEntryHeader);
        logMessageBuilder.append(": trying to generate an input vector for the guard expression ").append(guardExpression);
        if (additionalExpression != null) {
            logMessageBuilder.append("\n").append("Additional constraint: ").append(additionalExpression);
            Constraint additionalConstraint = ConstraintUtils.newConstraint(additionalExpression);
            targetConstraint = ConstraintCombiner.makeConjunction(targetConstraint, additionalConstraint);
            // Inputs that appear only in the extra expression also get their invariants, so the
            // solution respects them too.
            for (NodeVariable usedVariable : ExprUtils.getVariables(additionalExpression)) {
                String variableName = usedVariable.getName();
                if (efsm.containsInput(variableName)) {
                    Node variableConstraint = efsm.getInvariantCondition(variableName);
                    if (variableConstraint != null) {
                        inputConstraints.add(variableConstraint);
                    }
                }
            }
        }
        if (!inputConstraints.isEmpty()) {
            Node inputConstraint = ExprUtils.getConjunction(inputConstraints.toArray(new Node[inputConstraints.size()]));
            logMessageBuilder.append("\n").append("Constraint on inputs: ").append(inputConstraint);
            targetConstraint = ConstraintCombiner.makeConjunction(targetConstraint,
                    ConstraintUtils.newConstraint(inputConstraint));
        }
        logger.log(LogLevel.DEBUG, logMessageBuilder.toString());
        SolverResult solverResult = ConstraintUtils.solve(targetConstraint);
        if (solverResult.getStatus().equals(SolverResult.Status.SAT)) {
            TestVector inputVector = new TestVector();
            Transaction transaction = new Transaction();
            for (Variable variable : solverResult.getVariables()) {
                String variableName = variable.getName();
                // Only model inputs are turned into vector values. Any other variable in the
                // solution is dropped.
                if (efsm.getInputDataTypes().containsKey(variableName)) {
                    transaction.addVariable(variableName, new NodeValue(variable.getData()));
                }
            }
            inputVector.addEvents(guardedAction.getClocks());
            // Without inputs, the vector carries only the clock events.
            if (!transaction.isEmpty()) {
                inputVector.addTransaction(transaction);
            }
            logger.log(LogLevel.DEBUG, logEntryHeader + ": the input vector has been generated successfully: " + inputVector);
            return inputVector;
        } else {
            logger.log(LogLevel.DEBUG, logEntryHeader + ": failed to generate an input vector");
            return null;
        }
    }
}
