/*
 * Rewrites loop statements once each is left by the visitor. FOR and REPEAT loops are unrolled by
 * stepping the index from its initial value until the condition is unsatisfiable, the index
 * repeats or an iteration limit is passed. The copies of the body are inserted right after the
 * loop. A FOREVER loop gets a new boolean register set to true just after it, and its body moves
 * into a new process triggered by that register. WHILE loops are only logged. Handled loops are
 * recorded with their parents in processed and removed in onModuleEnd.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.transformer.Reducer;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.fortress.transformer.TypeConversion;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgLoopStatement;
import ru.galrivex.retrascope.model.cfg.CfgModule;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogMessage;
import ru.galrivex.retrascope.util.SolverUtils;
import ru.galrivex.retrascope.util.TransformerUtils;

public final class CfgLoopBackend extends CfgEmptyVisitor
{
	public static final String NAME = "loop";
	/**
	 * Set in onModuleBegin and cleared in onModuleEnd, so getModule is only meaningful while a
	 * module is being visited.
	 */
	private CfgModule module;
	/**
	 * Each handled loop is mapped to its parent. This stops a loop from being handled twice and
	 * lets an outer unrolling skip inner loops. The map is never cleared.
	 */
	private final Map<CfgLoopStatement, Statement> processed = 
			new LinkedHashMap<CfgLoopStatement, Statement>();
	
	private CfgModule getModule()
	{
		return module;
	}
	
	@Override
	public void onModuleBegin(Module module) {
		this.module = (CfgModule) module;
	}
	
	@Override
	public void onModuleEnd(Module module) 
	{
		this.module = null;
		for (Entry<CfgLoopStatement, Statement> entry : processed.entrySet())
		{
			Statement parent = entry.getValue();
			// The loop is removed only if its recorded parent still holds it.
			if (parent.contains(entry.getKey()))
				parent.remove(entry.getKey());
		}
	}

	@Override
	public void onLoopEnd(CfgLoopStatement loop) 
	{
		if (!processed.containsKey(loop))
		{
			switch (loop.getLoopType())
			{
				case FOR:
				case REPEAT:
					processFiniteLoop(loop);
					break;
				case FOREVER:
					processInfiniteLoop(loop);
					break;
				case WHILE:
					processWhileLoop(loop);
					break;
				default:
					throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, loop.getLoopType());
			}
			// The parent is recorded after processing, since loops stay in place until module end.
			processed.put(loop, loop.getParent());
		}
	}
	
	private void processWhileLoop(CfgLoopStatement loop)
	{
		Log.warn(LogMessage.CANT_PARSE + loop.getDescription());
	}
	
	private void processInfiniteLoop(CfgLoopStatement loop)
	{
		Node condition = loop.getCondition();
		// With an unsatisfiable condition, the loop is only reported. Its body is dropped when the
		// loop is removed at module end.
		if (condition != null && !SolverUtils.isSat(condition))
		{
			Log.warn("Dead code: %s", loop.getId());
		}
		else
		{
			// Insert new process and event to module	
			CfgProcess newProcess = new CfgProcess();
			// A fresh boolean variable is declared as a register and becomes the event of the new
			// process.
			NodeVariable loopVariable = getModule().declareNewVariable(DataType.BOOLEAN);
			VariableDescriptor loopDescriptor = new VariableDescriptor(VariableType.REG);
			loopVariable.setUserData(loopDescriptor);
			getModule().declareVariable(loopVariable);
			getModule().add(newProcess);
			newProcess.addEvent(new Event(new RangedVariable(loopVariable)));
			// Assign 'true' to the new variable right after the infinite loop
			CfgBlockStatement loopVariableBlock = 
					new CfgBlockStatement(loopVariable, Nodes.TRUE);
			Statement loopParent = loop.getParent();
			// Placing the assignment at indexOf(loop) + 1 makes it come right after the loop.
			loopParent.add(loopVariableBlock, loopParent.indexOf(loop) + 1);
			// Insert new switch to process
			CfgSwitchStatement switchStatement = new CfgSwitchStatement(Nodes.eq(loopVariable, Nodes.TRUE));
			CfgCaseStatement trueCase = new CfgCaseStatement(Nodes.TRUE);
			newProcess.add(switchStatement);
			switchStatement.add(trueCase);
			for (int i = 0; i < loop.getStatementNum(); i++)
			{
				Statement loopStatement = loop.getStatement(i);
				loopStatement.removeParent(loop);
				trueCase.add(loopStatement);
			}
		}
	}

	private void processFiniteLoop(CfgLoopStatement loop)
	{
		// For i = 0; i < 3; i = i + 1, the condition holds for 0, 1 and 2, which gives three body
		// copies with i replaced by those constants. At i = 3 it fails.
		Node loopCond = loop.getCondition();
		// Holds every index value reached so far. A repeat means the index has wrapped around.
		Collection<Node> indexValues = new LinkedHashSet<Node>();
		// Calculating initial index values
		Assignment init = loop.getInit();
		NodeVariable index = init.getVariable();
		String indexName = index.getName();
		Node indexInitValue = init.getRight();
		int iterMaxNum = getIterationMaxNum(index);
		Assignment increment = loop.getIncrement();
		Node incrementValue = increment.getRight();
		// Trying to calculate conversion to boolean
		Node whileExpr = TypeConversion.coerce(
				TypeConversion.castConstants(Transformer.substitute(loopCond, 
						indexName, indexInitValue)), DataType.BOOLEAN);
		// Squash all loop body statements to block statements list
		Node currentIndex = indexInitValue;
		indexValues.add(currentIndex.deepCopy());
		int iterationCounter = 0;
		List<Statement> unrolled = new LinkedList<Statement>();
		while (SolverUtils.isSat(whileExpr))
		{
			iterationCounter++;
			List<Statement> copies = new LinkedList<Statement>();
			for (int i = 0; i < loop.getStatementNum(); i++)
				// An inner loop is already unrolled after itself and removed at module end, so
				// it is not copied.
				if (!this.processed.containsKey(loop.getStatement(i)))
					copies.add(loop.getStatement(i).deepCopy());
			List<Statement> substituted = CfgUtils.substitute(copies, indexName, currentIndex);
			unrolled.addAll(substituted);
			// Get next index value
			currentIndex = Reducer.reduce(TransformerUtils.substitute(incrementValue, indexName, currentIndex));
			Node copy = currentIndex.deepCopy();
			DataType indexType = index.getDataType();
			// A 2-bit index with i < 5 goes 3 -> 0, and 0 is already in the set, so unrolling
			// stops here instead of looping forever.
			if (indexValues.contains(copy))
			{
				Log.warn("Index variable overflow: name='%s', type='%s'", 
						indexName, indexType);
				break;
			}
			indexValues.add(copy);
			// Get condition for next iteration
			Node newCond = Transformer.substitute(loopCond, indexName, currentIndex);
			whileExpr = TypeConversion.coerce(TypeConversion.castConstants(newCond), DataType.BOOLEAN);
			// The count is checked after this iteration's copies were added, so up to iterMaxNum +
			// 1 copies can be produced.
			if (iterationCounter > iterMaxNum)
			{
				Log.warn("Iteration limit is exceeded: %s %s; limit=%d", 
						indexType, indexName, iterMaxNum);
				break;
			}
		}
		// Insert statements to parent statement
		Statement parent = loop.getParent();
		int loopIndex = parent.indexOf(loop);
		// With the loop at index 2 and three copies, they go to positions 3, 4 and 5 in order.
		for (int i = loopIndex; i < loopIndex + unrolled.size(); i++)
			parent.add(unrolled.get(i - loopIndex), i + 1);
	}
	
	/**
	 * A 4-bit vector gives 16. The cast to int turns 2^32, and any result of 2^31 or more, into
	 * Integer.MAX_VALUE.
	 */
	private int getIterationMaxNum(NodeVariable index)
	{
		DataType type = index.getDataType();
		switch (type.getTypeId())
		{
			case BIT_VECTOR:
				return (int) Math.pow(2, type.getSize());
			case LOGIC_INTEGER:
				return (int) Math.pow(2, 32);
			case LOGIC_BOOLEAN:
				return 2;
			default:
				throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, type);
		}
	}
}
