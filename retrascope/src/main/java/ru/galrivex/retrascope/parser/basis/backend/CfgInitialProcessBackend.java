/*
 * Folds the assignments of initial processes into initial values of variable declarations, then
 * removes those processes from the module. Constant right sides are stored at once: scalars into
 * initValues, and single constant-index array elements into arrayData, which is later turned into
 * map values. Non-constant right sides are held back and evaluated by substituting the known
 * constants. They are stored only if they reduce to a constant. The collected values are written
 * to the declarations after each initial process.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.types.datamap.DataMap;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeBinding.BoundVariable;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.util.Log;

/*
 * Turns the assignments of 'initial' processes into initial values
 * of the variable declarations and removes those processes
 */
public class CfgInitialProcessBackend extends CfgEmptyVisitor
{
	public static final String NAME = "init_process";

	@Override
	public void onModuleBegin(Module module) 
	{
		// These maps are created once for the whole module, so values from earlier initial
		// processes stay visible to later ones. A later assignment to the same key overwrites an
		// earlier one. Insertion order is kept.
		Map<NodeVariable, NodeValue> initValues = new LinkedHashMap<NodeVariable, NodeValue>();
		Collection<ModuleProcess> initialProcesses = new LinkedList<ModuleProcess>();
		Map<NodeVariable, Map<NodeValue, NodeValue>> arrayData = 
				new LinkedHashMap<NodeVariable, Map<NodeValue, NodeValue>>();
		// Expressions are deferred here until every constant of the process has been collected.
		Map<RangedVariable, Node> varValueMap = new LinkedHashMap<RangedVariable, Node>();
		for (ModuleProcess process : module.getProcesses())
		{
			if (!process.isInitial())
				continue;
			int stmtNum = process.getStatementNum();
			for (int i = 0; i < stmtNum; i++)
			{
				Statement stmt = process.getStatement(i);
				// Skipped statements still leave the process marked for removal at the end.
				if (!(stmt instanceof CfgBlockStatement))
				{
					Log.warn("Can't parse statement of the following type at 'initial' process: %s", stmt.getType());
					continue;
				}
				for (Assignment assignment : ((CfgBlockStatement) stmt).getAssignments())
				{
					RangedVariable target = assignment.getLeft();
					Node value = assignment.getRight();
					if (!(value instanceof NodeValue)) 
					{
						varValueMap.put(target, value);
						continue;
					}
					putInitValue(initValues, arrayData, target, (NodeValue) value);
				}
			}
			// Each array's pairs become one DataMap. The key and value types are taken from the
			// first stored pair.
			for (Entry<NodeVariable, Map<NodeValue, NodeValue>> entry : arrayData.entrySet())
			{
				NodeVariable variable = entry.getKey();
				Map<NodeValue, NodeValue> data = entry.getValue();
				DataMap map = new DataMap(getKeyType(data), getValueType(data));
				for (Entry<NodeValue, NodeValue> dataEntry : data.entrySet())
					map.put(dataEntry.getKey().getData(), dataEntry.getValue().getData());
				initValues.put(variable, NodeValue.newMap(map));
			}
			for (Entry<RangedVariable, Node> entry : varValueMap.entrySet())
			{
				RangedVariable target = entry.getKey();
				Node value = entry.getValue();
				// An expression is evaluated only when every variable it reads already has a
				// constant. Deferred expressions run in insertion order, so one that reads a
				// variable computed by a later deferred expression is skipped with a warning.
				Collection<NodeVariable> usedVars = ExprUtils.getVariables(value);
				if (!initialized(usedVars, initValues))
				{
					Log.warn("Can't calculate expr: '%s'; not all variables are initialized", 
							value.toString());
					continue;
				}
				// Bindings are rebuilt for every expression, so constants produced by earlier
				// expressions in this loop are used as well.
				List<BoundVariable> bindings = getBindings(initValues);
				Node eval = Transformer.substituteAllBindings(new NodeBinding(value, bindings));
				if (eval instanceof NodeValue)
				{
					putInitValue(initValues, arrayData, target, (NodeValue) eval);
					// The arrays were turned into values above, so an element computed here is
					// added to its array's value too.
					NodeVariable variable = target.getVariable();
					if (target.indexed() && arrayData.containsKey(variable))
					{
						Map<NodeValue, NodeValue> data = arrayData.get(variable);
						DataMap map = new DataMap(getKeyType(data), getValueType(data));
						for (Entry<NodeValue, NodeValue> dataEntry : data.entrySet())
							map.put(dataEntry.getKey().getData(), dataEntry.getValue().getData());
						initValues.put(variable, NodeValue.newMap(map));
					}
				}
				else
					Log.warn("Can't calculate expr: '%s'; not all variables are initialized", 
							value.toString());
			}
			for (Entry<NodeVariable, NodeValue> entry : initValues.entrySet())
			{
				module.getDeclaration(entry.getKey())
					.setInitialValue(entry.getValue());
			}
			// Processes are only collected here and removed after the loop over
			// module.getProcesses() ends.
			initialProcesses.add(process);
		}
		for (ModuleProcess initial : initialProcesses)
			module.remove(initial);
	}

	private List<BoundVariable> getBindings(Map<NodeVariable, NodeValue> map) 
	{
		List<NodeBinding.BoundVariable> list = new LinkedList<BoundVariable>();
		for (Entry<NodeVariable, NodeValue> entry : map.entrySet())
			list.add(NodeBinding.bindVariable(entry.getKey(), entry.getValue()));
		return list;
	}

	private boolean initialized(Collection<NodeVariable> vars, Map<NodeVariable, NodeValue> map) 
	{
		for (NodeVariable var : vars)
		{
			if (!map.containsKey(var))
				return false;
		}
		return true;
	}

	/**
	 * Targets that are ranged are ignored. Indexed targets go to arrayData, and plain targets to
	 * initValues.
	 */
	private void putInitValue(Map<NodeVariable, NodeValue> initValues,
			Map<NodeVariable, Map<NodeValue, NodeValue>> arrayData,
			RangedVariable target, NodeValue nodeValue) 
	{
		if (!target.ranged()) 
		{
			if (target.indexed())
				putArrayInitValue(arrayData, target, nodeValue);
			else
				initValues.put(target.getVariable(), nodeValue);
		}
	}

	/**
	 * Only one index that is a constant value is handled; anything else is logged and dropped.
	 * With a[2] = 5, arrayData gets a -> {2 -> 5}.
	 */
	private void putArrayInitValue(Map<NodeVariable, Map<NodeValue, NodeValue>> arrayData,
			RangedVariable target, NodeValue nodeValue) 
	{
		List<Node> indices = target.getIndices();
		if (indices.size() > 1)
		{
			Log.warn("Arrays of '%d' dimensions are unsupported by the '%s' backend.", 
					indices.size(), NAME);
			return;
		}
		Node index = indices.iterator().next();
		if (!(index instanceof NodeValue))
		{
			Log.warn("Non-constant indexed assignments to arrays at initial " +
					"processes are unsupported by the backend: '%s'.", 
					NAME);
			return;
		}
		NodeValue constIndex = (NodeValue) index;
		NodeVariable variable = target.getVariable();
		if (arrayData.containsKey(variable))
		{
			Map<NodeValue, NodeValue> data = arrayData.get(variable);
			data.put(constIndex, nodeValue);
		}
		else
		{
			Map<NodeValue, NodeValue> data = new LinkedHashMap<NodeValue, NodeValue>();
			data.put(constIndex, nodeValue);
			arrayData.put(variable, data);
		}
	}
	
	/**
	 * Every map in arrayData is created together with its first pair, so for them this never
	 * returns null.
	 */
	private DataType getValueType(Map<NodeValue, NodeValue> map)
	{
		if (map.isEmpty())
			return null;
		Entry<NodeValue, NodeValue> firstElem = map.entrySet().iterator().next();
		return firstElem.getValue().getDataType();
	}

	private DataType getKeyType(Map<NodeValue, NodeValue> map) 
	{
		if (map.isEmpty())
			return null;
		Entry<NodeValue, NodeValue> firstElem = map.entrySet().iterator().next();
		return firstElem.getKey().getDataType();
	}
}
