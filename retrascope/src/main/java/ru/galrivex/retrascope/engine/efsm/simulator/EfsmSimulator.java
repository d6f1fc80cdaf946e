/*
 * Runs an extended finite state machine one step at a time over input test sequences, keeping
 * separate memories for inputs, inner variables and outputs plus a record of covered transitions.
 * Each call to processEvents first checks the input invariants. While there is no current state,
 * it tries the reset guarded action; otherwise it keeps the outgoing transitions whose guards are
 * sensitive to the events and satisfiable, runs one transition's action and moves to that
 * transition's destination state. Guards, invariants and assignments are all evaluated by
 * substituting memory values into expressions and asking the constraint solver for a result.
 * Snapshots copy the memories and coverage so a run can be restored later.
 */
package ru.galrivex.retrascope.engine.efsm.simulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.Constraint;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.basis.Simulator;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Range;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.basis.memory.HashMapMemory;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

/**
 * The EfsmSimulator class implements dynamics of the EFSM model.
 * 
 */

public final class EfsmSimulator extends Simulator {
  /**
   * Identifier this engine passes to the Simulator base class; interned so that every use shares
   * one String instance.
   */
  public static final String ENGINE_ID = "efsm-simulator".intern();

  /**
   * The model being simulated: it supplies variable types, invariants, the reset guarded action,
   * the initial state and the outgoing transitions.
   */
  final Efsm efsm;
  /**
   * Null until the reset guarded action fires, and set back to null by reset(); processEvents uses
   * null to choose initialisation over a normal step.
   */
  EfsmState currentState;
  /**
   * Memories are keyed by the variable names of the matching data type map. They are replaced by
   * copies when a snapshot is loaded, so other objects should not keep references to them.
   */
  HashMapMemory inputsMemory;
  HashMapMemory outputsMemory;
  HashMapMemory innerVariablesMemory;
  /**
   * Records the transitions traversed since the last reset; getCoverage hands out a copy rather
   * than this instance.
   */
  EfsmTransitionCoverage coverage;

  private final Logger logger = Log.getLogger(getClass());
  private final String logEntryHeader;
  private final String name;

  /**
   * Consumes and produces Sequence entities, so start() maps an input sequence to an output
   * sequence of the same length.
   */
  public EfsmSimulator(final Efsm efsm) {
    super(ENGINE_ID, EntityType.get(Sequence.ENTITY_TYPE_ID), EntityType.get(Sequence.ENTITY_TYPE_ID));

    // Every log message uses this prefix, so messages from several simulators can be told apart by
    // EFSM name.
    this.logEntryHeader = "EFSM.Simulator." + efsm.getName();
    this.name = efsm.getName();
    this.efsm = efsm;
    this.inputsMemory = new HashMapMemory(efsm.getInputDataTypes().keySet());
    this.innerVariablesMemory = new HashMapMemory(efsm.getInnerDataTypes().keySet());
    this.outputsMemory = new HashMapMemory(efsm.getOutputDataTypes().keySet());
    this.coverage = new EfsmTransitionCoverage(efsm);
    this.currentState = null; // state is defined after initialisation
  }

  /**
   * The snapshot is built from this simulator's current fields; pass it to loadSnapshot to return
   * to this point.
   */
  public EfsmSimulationSnapshot makeSimulationSnapshot() {
    return new EfsmSimulationSnapshot(this);
  }

  /**
   * Memories and coverage are copied, so the snapshot can be loaded again later.
   */
  public void loadSnapshot(final EfsmSimulationSnapshot snapshot) {
    logger.log(LogLevel.INFO, logEntryHeader + ": loading a simulation snapshot");

    // The state is shared with the snapshot, while the memories and coverage below are copied.
    this.currentState = snapshot.currentState;
    this.inputsMemory = new HashMapMemory(snapshot.inputsMemory);
    this.innerVariablesMemory = new HashMapMemory(snapshot.innerVariablesMemory);
    this.outputsMemory = new HashMapMemory(snapshot.outputsMemory);
    this.coverage = new EfsmTransitionCoverage(snapshot.coverage);

    // Dumps the restored values so that the log shows where simulation resumes.
    logInputDump();
    logInnerDump();
  }

  @Override
  public Efsm getStaticModel() {
    return efsm;
  }

  public String getName() {
    return name;
  }

  @Override
  public EfsmState getCurrentState() {
    return currentState;
  }

  @Override
  public EfsmTransitionCoverage getCoverage() {
    return new EfsmTransitionCoverage(coverage);
  }

  /**
   * Returns the simulator to its pre-initialisation condition, so the next processEvents call
   * attempts the reset guarded action again.
   */
  public void reset() {
    logger.log(LogLevel.INFO, logEntryHeader + ": resetting EFSM");

    this.currentState = null;
    resetInputs();
    resetInnerVariables();
    resetOutputs();
    this.coverage.reset();

    // Does nothing here, because the state is null and inner consistency is only checked once a
    // state exists.
    checkInnerConsistency();
  }

  @Override
  public Sequence start(final Map<EntityType, Entity> inputs) {
    Sequence outputSequence;

    for (Entity entity : inputs.values()) {
      if (entity instanceof Sequence) {
        Sequence inputSequence = (Sequence) entity;
        outputSequence = new Sequence(inputSequence.getLength());

        for (TestVector inputVector : inputSequence.getVectors()) {
          setInputValues(inputVector.getTransactions());
          this.processEvents(inputVector.getEventList());
          TestVector vector = new TestVector();
          Transaction transaction = new Transaction(getOutputValues());
          vector.addTransaction(transaction);
          outputSequence.addVector(vector);
        }

        return outputSequence;
      }
    }  
    
    // Reached when the map is empty or holds no Sequence at all.
    throw new IllegalArgumentException("No Sequence objects have been found among arguments");
  }

  /**
   * Performs at most one step per call: either initialisation or one transition. Inputs are
   * checked against their invariants before the step, and the state with inner and output values
   * is checked afterwards; a failed check throws a RuntimeException.
   */
  @Override
  public void processEvents(final EventList events) {
    logger.log(LogLevel.INFO, logEntryHeader + ": processing the events: " + events);
    logInputDump();
    checkInputConsistency();

    if (currentState == null) {
      // The state stays null if the reset action is not sensitive to these events or its guard is
      // unsatisfiable, and the next call tries again.
      initialise(events);
    } else {
      final List<EfsmTransition> possibleTransitions = getTraversableTransitions(events);

      if (possibleTransitions.isEmpty()) { // a deadlock has been reached
        // In a deadlock, the state, memories and coverage all stay as they were.
        logger.log(LogLevel.INFO, logEntryHeader + ": there are no traversable transitions now. "
            + "Finishing event handling");
      } else {
        final EfsmTransition traversedTransition = chooseTransitionToTraverse(possibleTransitions);
        logger.log(LogLevel.INFO, logEntryHeader + ": traversing the transition "
            + traversedTransition);

        // The action runs before the state changes, so the assignments see the memories as they
        // were in the source state.
        executeAction(traversedTransition.getGuardedAction().getAction());
        currentState = traversedTransition.getDestinationState();
        coverage.markTransitionAsCovered(traversedTransition);

        logger.log(LogLevel.INFO, logEntryHeader + ": traversing has been finished successfully");
      }
    }

    logInnerDump();
    checkInnerConsistency();
    logger.log(LogLevel.DEBUG, logEntryHeader
        + ": model has finished to process the events");
  }

  /**
   * The reset guard is solved against the current memories. When it is satisfiable, the reset
   * action runs before the initial state is set.
   */
  private void initialise(final EventList events) {
    final GuardedAction resetGuardedAction = efsm.getResetGuardedAction();
    logger.log(LogLevel.INFO, logEntryHeader + ": initialising the simulator. "
        + "The reset guarded action: " + resetGuardedAction);

    if (resetGuardedAction.isSensitive(events)) {
      final Constraint resetConstraint = guardToConstraint(resetGuardedAction.getGuard());
      final SolverResult result = ConstraintUtils.solve(resetConstraint);

      if (result.getStatus().equals(SolverResult.Status.SAT)) {
        logger.log(LogLevel.INFO, logEntryHeader + ": the reset guard is enabled");
        executeAction(resetGuardedAction.getAction());
        currentState = efsm.getInitialState();
      } else {
        logger.log(LogLevel.INFO, logEntryHeader + ": the reset guard isn't enabled");
      }
    } else {
      logger.log(LogLevel.INFO, logEntryHeader
          + ": the guarded action isn't sensible to the occurred events");
    }
  }

  /**
   * Works on a copy of the outgoing transitions so they can be filtered in place without touching
   * the model. A transition is dropped when its guarded action is not sensitive to the events, or
   * when its guard, with the current memory values substituted, is not SAT.
   */
  private List<EfsmTransition> getTraversableTransitions(final EventList events) {
    logger.log(LogLevel.DEBUG, logEntryHeader + ": performing transitions traversability test");

    final List<EfsmTransition> possibleTransitions = new ArrayList<>(
        efsm.getOutgoing(currentState));
    final Iterator<EfsmTransition> possibleTransitionsIterator = possibleTransitions.iterator();

    while (possibleTransitionsIterator.hasNext()) {
      final EfsmTransition testedTransition = possibleTransitionsIterator.next();
      logger.log(LogLevel.DEBUG, logEntryHeader + ": testing the transition "
          + testedTransition);
      
      final GuardedAction testedGuardedAction = testedTransition.getGuardedAction();
      
      if (!testedGuardedAction.isSensitive(events)) {
        logger.log(LogLevel.DEBUG, logEntryHeader 
            + ": the transition isn't sensible to the occurred events");
        possibleTransitionsIterator.remove();
      } else {
        final Constraint testedConstraint = guardToConstraint(testedGuardedAction.getGuard());
        final SolverResult result = ConstraintUtils.solve(testedConstraint);
  
        if (result.getStatus().equals(SolverResult.Status.SAT)) {
          logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition is traversable");
        } else {
          logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition isn't traversable now");
          possibleTransitionsIterator.remove();
        }
      }
    }
    
    return possibleTransitions;
  }

  /**
   * The list must not be empty, because processEvents only calls this after checking that. A
   * single candidate is taken directly; with several, each is logged as a warning and one index is
   * drawn from a Random seeded with the candidate count.
   */
  private EfsmTransition chooseTransitionToTraverse(final
      List<EfsmTransition> traversableTransitions) {
    
    final EfsmTransition traversedTransition;

    if (traversableTransitions.size() == 1) {
      traversedTransition = traversableTransitions.get(0);
    } else {
      logger.log(LogLevel.WARNING,
          logEntryHeader
              + ": there are multiple traversable transitions now. Choosing one of them at "
              + "random");

      for (EfsmTransition transition : traversableTransitions) {
        logger.log(LogLevel.WARNING, logEntryHeader + ": possible transition: " + transition);
      }
      final Random randomGenerator = new Random(traversableTransitions.size());
      traversedTransition = traversableTransitions.get(randomGenerator
          .nextInt(traversableTransitions.size()));
    }

    return traversedTransition;
  }

  /**
   * An empty buffer is passed because guards only read the memories. Each variable in the guard is
   * replaced by its input, inner or output value before the guard becomes a solver constraint.
   */
  private Constraint guardToConstraint(final Guard guard) {
    final Node guardExpression = substituteVariables(guard.toNode(),
        Collections.<String, NodeValue> emptyMap());
    return ConstraintUtils.newConstraint(guardExpression);
  }

  @Override
  public void setInputValue(final String name, final NodeValue value) {
    // Names that are not inputs of the model are ignored without error.
    if (efsm.containsInput(name)) {
      inputsMemory.setValue(name, value);
    }
  }

  @Override
  public void setInputValues(final Collection<Transaction> transactions) {
    for (Transaction transaction : transactions) {
      if (!transaction.isEmpty()) {
        final Set<String> variableNames = transaction.getValues().keySet();

        if (inputsMemory.containsVariables(variableNames)) {
          for (String variableName : variableNames) {
            final Node variableValue = transaction.getValues().get(variableName);
            
            if (variableValue.getKind() == Node.Kind.VALUE) {
              inputsMemory.setValue(variableName, (NodeValue) variableValue);
            } else {
              throw new IllegalArgumentException("All variable values must be "
                  + "represented by NodeValue instances");
            }
          }
        }
      }
    }
  }

  @Override
  public NodeValue getInnerValue(final String name) throws IllegalArgumentException {
    NodeValue result;

    // Existence is checked against the model, not the memory, so a declared but unset variable
    // returns whatever the memory holds for it.
    if (efsm.containsInnerVariable(name)) {
      result = innerVariablesMemory.getValue(name);
    } else {
      throw new IllegalArgumentException("The specified variable isn't found "
          + "among inner variables of this simulator");
    }

    return result;
  }

  @Override
  public Map<String, NodeValue> getInnerValues(final Collection<String> names) {
    Map<String, NodeValue> result;

    // The names are validated as a set before anything is read, so a bad name produces no partial
    // result.
    if (innerVariablesMemory.containsVariables(names)) {
      result = new HashMap<>(names.size());

      for (String variableName : names) {
        result.put(variableName, innerVariablesMemory.getValue(variableName));
      }
    } else {
      throw new IllegalArgumentException("Some of the specified variables "
          + "aren't found among inner variables of this simulator");
    }

    return result;
  }

  @Override
  public Map<String, NodeValue> getInnerValues() {
    // A copy, so callers cannot change the simulator's memory through it.
    return new HashMap<>(innerVariablesMemory.getValues());
  }

  @Override
  public NodeValue getOutputValue(final String name) throws IllegalArgumentException {
    NodeValue result;

    if (efsm.containsOutput(name)) {
      result = outputsMemory.getValue(name);
    } else {
      throw new IllegalArgumentException("The specified variable isn't found among"
          + " outputs of this simulator");
    }

    return result;
  }

  @Override
  public Map<String, NodeValue> getOutputValues(final Collection<String> names) {
    Map<String, NodeValue> result;

    if (outputsMemory.containsVariables(names)) {
      result = new HashMap<>(names.size());

      for (String variableName : names) {
        result.put(variableName, outputsMemory.getValue(variableName));
      }
    } else {
      throw new IllegalArgumentException("Some of the specified variables "
          + "aren't found among outputs of this simulator");
    }

    return result;
  }

  @Override
  public Map<String, NodeValue> getOutputValues() {
    return new HashMap<>(outputsMemory.getValues());
  }

  /**
   * Sets every declared input to null, which the consistency checks read as unset.
   */
  private void resetInputs() {
    for (String variableName : efsm.getInputDataTypes().keySet()) {
      inputsMemory.setValue(variableName, null);
    }
  }

  private void resetInnerVariables() {
    for (String variableName : efsm.getInnerDataTypes().keySet()) {
      innerVariablesMemory.setValue(variableName, null);
    }
  }

  private void resetOutputs() {
    for (String variableName : efsm.getOutputDataTypes().keySet()) {
      outputsMemory.setValue(variableName, null);
    }
  }
  
  /**
   * Only inputs that hold a value contribute their invariant. The invariants are joined into one
   * conjunction and solved after substituting the memory values. With no assigned input that has
   * an invariant, nothing is solved.
   */
  private void checkInputConsistency() {
    final Set<Node> invariants = new HashSet<>();
    
    for (String variableName : efsm.getInputDataTypes().keySet()) {
      if (inputsMemory.getValue(variableName) != null) {
        final Node invariant = efsm.getInvariantCondition(variableName);
        
        if (invariant != null) {
          invariants.add(invariant);
        }
      }
    }
    
    if (!invariants.isEmpty()) {
      Node consistencyConstraint = ExprUtils.getConjunction(invariants.toArray(new Node[invariants.size()]));
      
      logger.log(LogLevel.DEBUG, logEntryHeader + ": checking input consistency: " + consistencyConstraint);

      consistencyConstraint = substituteVariables(consistencyConstraint, Collections.<String, NodeValue> emptyMap());
      final SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(consistencyConstraint));
      
      if (result.getStatus() != SolverResult.Status.SAT) {
        throw new RuntimeException("Input consistency constraint violation: " + consistencyConstraint);
      }
    }
  }

  private void checkInnerConsistency() {
    // Before initialisation there is no state node to check against, so the check is skipped.
    if (currentState != null) {
      final Set<Node> invariants = new HashSet<>();
      
      for (String variableName : efsm.getInnerDataTypes().keySet()) {
        if (innerVariablesMemory.getValue(variableName) != null) {
          final Node invariant = efsm.getInvariantCondition(variableName);

          if (invariant != null) {
            invariants.add(invariant);
          }
        }
      }
  
      // Outputs may be unset yet, so only the assigned ones are checked.
      for (String variableName : efsm.getOutputDataTypes().keySet()) {
        if (outputsMemory.getValue(variableName) != null) {
          final Node invariant = efsm.getInvariantCondition(variableName);
  
          if (invariant != null) {
            invariants.add(invariant);
          }
        }
      }
  
      // The state's own node is added, so the check also requires the variable values to be
      // consistent with the state the machine is in.
      invariants.add(currentState.getNode());
      
      if (!invariants.isEmpty()) {
        Node consistencyConstraint = ExprUtils.getConjunction(invariants.toArray(new Node[invariants.size()]));

        logger.log(LogLevel.DEBUG, logEntryHeader + ": checking inner consistency: " + consistencyConstraint);

        consistencyConstraint = substituteVariables(consistencyConstraint, Collections.<String, NodeValue> emptyMap());
        final SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(consistencyConstraint));
        
        if (result.getStatus() != SolverResult.Status.SAT) {
          throw new RuntimeException("Inner consistency constraint violation: " + consistencyConstraint);
        }
      }
    }
  }

  /**
   * Assignments are evaluated into a buffer and written to memory only after all of them have run.
   * A later assignment therefore sees earlier buffered results, while any other variable it reads
   * still has its value from before the action. For example, with x=1, the list y:=x+1; x:=y gives
   * y=2 and x=2, but x:=y alone would use the old y.
   */
  private void executeAction(final Action action) {
    InvariantChecks.checkNotNull(action);
    logger.log(LogLevel.DEBUG, logEntryHeader + ": executing the action: " + action);

    final List<Assignment> assignments = action.getAssignments();
    Map<String, NodeValue> bufferedVariables = new HashMap<>(assignments.size());

    for (Assignment assignment: assignments) {
      bufferedVariables = executeAssignment(assignment, bufferedVariables);
    }
    
    for (Map.Entry<String, NodeValue> bufferedVariable: bufferedVariables.entrySet()) {
      final String variableName = bufferedVariable.getKey();
      final NodeValue variableValue = bufferedVariable.getValue();
      
      // Only inner variables and outputs are written, so a buffered name that is neither is
      // dropped.
      if (efsm.getInnerDataTypes().containsKey(variableName)) {
        innerVariablesMemory.setValue(variableName, variableValue);
      } else if (efsm.getOutputDataTypes().containsKey(variableName)) {
        outputsMemory.setValue(variableName, variableValue);
      }
    }
    
    logger.log(LogLevel.DEBUG, logEntryHeader + ": the action has been executed successfully: " + action);
  }

  /**
   * The buffer is changed in place and also returned, and the result of the assignment is stored
   * under the variable's name. An assignment with neither a target nor an expression is a no-op;
   * having just one of the two fails the null checks.
   */
  private Map<String, NodeValue> executeAssignment(final Assignment assignment, 
      final Map<String, NodeValue> bufferedVariables) {

    logger.log(LogLevel.DEBUG, logEntryHeader + ": executing the assignment: "
        + assignment);
    
    final RangedVariable rangedVariable = assignment.getRangedVariable();
    Node expression = assignment.getExpression();
    
    if (rangedVariable == null && expression == null) {
      return bufferedVariables;
    }
    
    InvariantChecks.checkNotNull(rangedVariable);
    InvariantChecks.checkNotNull(expression);
    
    NodeVariable nodeVariable = rangedVariable.getVariable();
    final DataType dataType = nodeVariable.getDataType();

    // A ranged assignment is rewritten as a whole-variable assignment. The bits above and below
    // the range are extracted from the current value and joined around the new expression.
    if (rangedVariable.isRanged()) {
      if (!(dataType.getTypeId().equals(DataTypeId.BIT_VECTOR))
          && !(dataType.getTypeId().equals(DataTypeId.MAP))) {
        throw new IllegalArgumentException("Unsupported data type of ranged variable "
            + rangedVariable.getName() + ": " + dataType);
      }
      
      final Range range = rangedVariable.getRange();
      // The range bounds may use variables, including values assigned earlier in the same action,
      // so they are substituted and then solved to integers.
      final Node leftBoundExpression = substituteVariables(range.getLeft(), bufferedVariables);
      final Node rightBoundExpression = substituteVariables(range.getRight(), bufferedVariables);
      final NodeValue leftBound = computeExpression(leftBoundExpression, DataType.INTEGER);
      final NodeValue rightBound = computeExpression(rightBoundExpression, DataType.INTEGER);
      final int leftBoundInteger = leftBound.getInteger().intValue();
      final int rightBoundInteger = rightBound.getInteger().intValue();
      final int variableSize = dataType.getSize();
      
      // Only descending ranges are accepted, where the left bound is not below the right
      // bound, as in [5:2].
      if (leftBoundInteger < rightBoundInteger) {
        throw new IllegalArgumentException("This type of subvectors is currently unsupported");
      }
      
      NodeOperation mostSignificantPart = null;
      NodeOperation lessSignificantPart = null;
      
      // Example for an 8-bit variable with range [5:2]: the upper part is bits 7..6, the lower
      // part is bits 1..0, and the result is concat(v[7:6], expr, v[1:0]). For [7:2] only the
      // lower part exists; for [5:0] only the upper part exists; for [7:0] the expression is used
      // unchanged.
      if (leftBoundInteger < variableSize - 1) {
        final NodeValue leftIndex = new NodeValue(DataType.INTEGER.valueOf(String.valueOf(variableSize - 1), 10));
        final NodeValue rightIndex = new NodeValue(DataType.INTEGER.valueOf(String.valueOf(leftBoundInteger + 1), 10));
        
        mostSignificantPart = new NodeOperation(StandardOperation.BVEXTRACT, 
            new Node[] {leftIndex, rightIndex, nodeVariable});
      }
      
      if (rightBoundInteger > 0) {
        NodeValue leftIndex = new NodeValue(DataType.INTEGER.valueOf(String.valueOf(rightBoundInteger - 1), 10));
        NodeValue rightIndex = new NodeValue(DataType.INTEGER.valueOf("0", 10));
        
        lessSignificantPart = new NodeOperation(StandardOperation.BVEXTRACT, 
            new Node[] {leftIndex, rightIndex, nodeVariable});
      }
      
      if ((mostSignificantPart != null) && (lessSignificantPart != null)) {
        expression = new NodeOperation(StandardOperation.BVCONCAT, 
            new Node[] {mostSignificantPart, expression, lessSignificantPart});
      } else if (mostSignificantPart != null) {
        expression = new NodeOperation(StandardOperation.BVCONCAT, 
            new Node[] {mostSignificantPart, expression});
      } else if (lessSignificantPart != null) {
        expression = new NodeOperation(StandardOperation.BVCONCAT, 
            new Node[] {expression, lessSignificantPart});
      }
    }
    
    // Variables in the expression are substituted here, including the variable itself inside the
    // extracted parts, which resolves to its buffered or current value.
    expression = substituteVariables(expression, bufferedVariables);
    final NodeValue assignedValue = computeExpression(expression, dataType);
    bufferedVariables.put(rangedVariable.getName(), assignedValue);
    logger.log(LogLevel.DEBUG, logEntryHeader + ": the assigned value: " + assignedValue);
    
    return bufferedVariables;
  }

  /**
   * Each variable is looked up in order: the action buffer first, then inputs, inner variables and
   * outputs. A buffered value therefore hides the stored one. A name found in none of them throws
   * a RuntimeException. All bindings are applied at once by the transformer.
   */
  private Node substituteVariables(final Node expression, final Map<String, NodeValue> bufferedVariables) {
    logger.log(LogLevel.DEBUG, logEntryHeader + ": substituting variables in the "
        + "expression: " + expression);
    
    final Set<NodeVariable> usedVariables = new HashSet<>(ExprUtils.getVariables(expression));
    final List<NodeBinding.BoundVariable> bindingList = new ArrayList<>(usedVariables.size()); 
    
    for (NodeVariable usedVariable : usedVariables) {
      String variableName = usedVariable.getName();
      NodeValue variableValue = null;
      
      if (bufferedVariables.containsKey(variableName)) {
        variableValue = bufferedVariables.get(variableName);
      } else if (inputsMemory.containsVariable(variableName)) {
        variableValue = inputsMemory.getValue(variableName); 
      } else if (innerVariablesMemory.containsVariable(variableName)) {
        variableValue = innerVariablesMemory.getValue(variableName); 
      } else if (outputsMemory.containsVariable(variableName)) {
        variableValue = outputsMemory.getValue(variableName); 
      } else {
        throw new RuntimeException("The variable " + variableName + " isn't found among"
            + "inputs, inner variables, outputs and buffer variables of this action");
      }

      bindingList.add(NodeBinding.bindVariable(usedVariable, variableValue));
    }
    
    final Node result = Transformer.substituteAllBindings(new NodeBinding(expression, bindingList));
    logger.log(LogLevel.DEBUG, logEntryHeader + ": the expression after substitution: " + result);
    
    return result;
  }

  /**
   * A literal is returned as it is when its type matches exactly. Any other expression must
   * contain no variables. It is then computed by solving assignmentResult == expression, and the
   * value of the first solution variable is taken, which is the only variable in that constraint.
   */
  private NodeValue computeExpression(Node expression, final DataType resultDataType) {
    if (expression instanceof NodeValue) {
      NodeValue value = (NodeValue) expression;
      
      if (!value.getDataType().equals(resultDataType)) {
        throw new IllegalArgumentException("Uncompatible data types: " + value.getDataType()
            + " vs " + resultDataType);
      }
      
      return value;
    } else {
      // Any remaining variable means substitution could not bind it. Asking the solver in that
      // case would give an arbitrary value, not a computed one.
      if (!ExprUtils.getVariables(expression).isEmpty()) { // if not all variables in the
                                                            // expression have been evaluated
        throw new IllegalArgumentException("The expression to be computed (" + expression
            + ") contains unevaluated variables: " + ExprUtils.getVariables(expression));
      }
      
      logger.log(LogLevel.DEBUG, logEntryHeader + ": computing the expression " + expression);
      
      expression = new NodeOperation(StandardOperation.EQ, 
          new Node[] {new NodeVariable("assignmentResult", resultDataType), expression});
      final SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(expression));
      
      if (result.getStatus().equals(SolverResult.Status.SAT)) {
        final NodeValue resultValue = new NodeValue(result.getVariables().iterator().next().getData());
        logger.log(LogLevel.DEBUG, logEntryHeader + ": the computation result: " + resultValue);
        
        return resultValue;
      } else {
        // An unsatisfiable result, for example from operands the solver rejects, ends the step
        // with a RuntimeException.
        throw new RuntimeException("Failed to resolve the assignment constraint "
            + "due to errors: " + result.getErrors());
      }
    }
  }

  private void logInputDump() {
    logger.log(LogLevel.INFO, logEntryHeader + ": input dump: " + inputsMemory);
  }

  /**
   * Logged after every step, so the log shows the state and values as they are after each
   * processEvents call.
   */
  private void logInnerDump() {
    logger.log(LogLevel.INFO, logEntryHeader + ": current state: " + currentState);
    logger.log(LogLevel.INFO, logEntryHeader + ": inner variables' dump: " + innerVariablesMemory);
    logger.log(LogLevel.INFO, logEntryHeader + ": output dump: " + outputsMemory);
    logger.log(LogLevel.DEBUG, logEntryHeader + ": current coverage: " + coverage);
  }
}
