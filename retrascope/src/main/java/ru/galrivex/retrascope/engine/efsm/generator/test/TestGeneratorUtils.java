/*
 * Appends to a test vector a single transaction that supplies values for the module inputs the
 * vector leaves unset. The class has no state, and its one static method does all the work. It
 * first gathers the names of the variables that the vector's events drive. Then, for each
 * remaining input, it picks a random value, a bounded random value, or a solver answer, depending
 * on the input's invariant.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test;

import java.util.HashSet;
import java.util.Set;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.Random;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.efsm.EfsmModule;
import ru.galrivex.retrascope.result.test.TestVector;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.util.SolverUtils;

public final class TestGeneratorUtils {
	private TestGeneratorUtils() {}
	
	/**
	 * Adds one transaction giving a value to each module input the vector lacks, except the clocks
	 * its events drive. Inputs with no invariant get a random value of their type; the rest get a
	 * value found by the solver.
	 */
	public static void randomiseUnusedInputs(EfsmModule efsmModule, TestVector inputVector) {
		InvariantChecks.checkNotNull(efsmModule);
		InvariantChecks.checkNotNull(inputVector);
		
		Transaction rndFilledTrans = new Transaction();
		
		// Inputs driven by the vector's events take their values from those events, so they are
		// skipped below.
		Set<String> eventNames = new HashSet<>();
		for (Event event : inputVector.getEventList().getEvents()) {
			eventNames.add(event.getRangedVariable().getName());
		}
		
		for (String inputName : efsmModule.getInputNames()) {
			// An input is filled only if the vector does not already contain it and no event of
			// the vector drives it.
			if (!inputVector.containsVariable(inputName) && !eventNames.contains(inputName)) {
				Node constraint = efsmModule.getInvariant(inputName);
				
				NodeValue value = null;
				
				if (constraint == null) {
					value = new NodeValue(Random.newValue(efsmModule.getDataType(inputName)));
				}
				else {
					// This branch handles only integer-logic inputs whose invariant is an
					// operation of exactly two operands, both of them operations. Every other
					// invariant goes to the solver unchanged in the last else branch.
					if (efsmModule.getDataType(inputName).getTypeId() == DataTypeId.LOGIC_INTEGER
							&& constraint.getKind() == Node.Kind.OPERATION
							&& ((NodeOperation) constraint).getOperandCount() == 2
							&& ((NodeOperation) constraint).getOperand(0).getKind() == Node.Kind.OPERATION
							&& ((NodeOperation) constraint).getOperand(1).getKind() == Node.Kind.OPERATION) {
						// FIXME:HACK:SANITY: make generic
						@SuppressWarnings("unchecked")
						NodeOperation firstCond = (NodeOperation) ((NodeOperation) constraint).getOperand(0);
						@SuppressWarnings("unchecked")
						NodeOperation secondCond = (NodeOperation) ((NodeOperation) constraint).getOperand(1);

						// %input = (mod RANDOM (+ (- max min) 1)) + min
						if (firstCond.getOperationId() == StandardOperation.GREATEREQ
								&& secondCond.getOperationId() == StandardOperation.LESSEQ) {
							// Bounds are narrowed to int, so the range computation below works in
							// int arithmetic.
							int min = ((NodeValue) firstCond.getOperand(1)).getInteger().intValue();
							int max = ((NodeValue) secondCond.getOperand(1)).getInteger().intValue();
							
							// With min 3 and max 10 the modulus is 8, so the input becomes (random
							// mod 8) + 3, from 3 to 10.
							NodeValue modulus = new NodeValue(Data.newInteger(max - min + 1));
							NodeValue minValueNode = new NodeValue(Data.newInteger(min));
							
							// The variable value holds the raw random integer here; it is replaced
							// below by the solver's result for the input.
							value = new NodeValue(Random.newValue(DataType.INTEGER));
							
							NodeVariable targetVariable = NodeVariable.newInteger(inputName);
							NodeOperation modValueNode = Nodes.mod(value, modulus);
							NodeOperation valueComputation = Nodes.add(modValueNode, minValueNode);
							Node assignment = Nodes.eq(targetVariable, valueComputation);
							
							// The equation has a single unknown, the input, so solving it
							// evaluates the mod-and-add expression for the chosen random number.
							SolverResult result = SolverUtils.solve(assignment);
							
							if (result.getStatus() == SolverResult.Status.SAT) {
								// The input is the only variable in the assignment, so the first
								// variable of the result carries its value.
								value = new NodeValue(result.getVariables().iterator().next().getData());
							}
							else {
								throw new RetrascopeException("Failed to resolve invariant constraint on %s input due to errors: %s", inputName, result.getErrors());
							}
						}
						else {
							throw new IllegalArgumentException("Such invariant is currently unsupported: " + constraint);
						}
					}
					else {
						// Any model of the invariant is accepted, and its first reported variable
						// supplies the value. An unsatisfiable invariant aborts the whole call
						// without adding a transaction.
						SolverResult result = SolverUtils.solve(constraint);
						
						if (result.getStatus() == SolverResult.Status.SAT) {
							value = new NodeValue(result.getVariables().iterator().next().getData());
						}
						else {
							throw new RetrascopeException("Failed to resolve invariant constraint on %s input due to errors: %s", inputName, result.getErrors());
						}
					}
				}
				
				rndFilledTrans.addVariable(inputName, value);
			}
		}
		
		// A vector that already sets every non-event input is left unchanged rather than given an
		// empty transaction.
		if (!rndFilledTrans.isEmpty()) {
			inputVector.addTransaction(rndFilledTrans);
		}
	}
}
