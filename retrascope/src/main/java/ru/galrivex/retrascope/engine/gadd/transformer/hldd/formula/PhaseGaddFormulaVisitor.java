/*
 * Turns each non-concurrent process, block by block as the CFG visitor reaches it, into
 * phase-versioned variables and boolean guard variables, and records their defining expressions in
 * variableValueMap. A switch on the process's phase variable supplies, through its case values,
 * the predecessor phases of the block inside each case. The block's own assignment to the phase
 * variable gives its phase. Inner switches on other conditions are folded into the block with
 * their smallest child phase, with branch assignments merged into if-then-else chains over guards.
 * blocksMap and phaseMap are rebuilt at each process begin and are read by the end-of-process
 * steps.
 */
package ru.galrivex.retrascope.engine.gadd.transformer.hldd.formula;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.castle.ast.Range;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.fortress.transformer.NodeTransformer;
import ru.galrivex.fortress.transformer.TransformerRule;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.GaddHlddUtils;
import ru.galrivex.retrascope.engine.gadd.transformer.hldd.version.VersionUtils;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.VariableDescriptor;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgProcess;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.model.hldd.HlddModel;
import ru.galrivex.retrascope.util.NodeUtils;
import ru.galrivex.retrascope.util.TransformerUtils;

/**
 * Creates a model of HLDDs for a given model of GADDs with formula representation of conditions.
 * It handles the phased (non-concurrent) processes; {@link NoPhaseGaddFormulaVisitor} handles the
 * concurrent ones.
 */
public class PhaseGaddFormulaVisitor extends GaddFormulaEmptyVisitor {
	/**
	 * Prefix of guard variable names, which have the form guard_<phase variable name>_<phase>.
	 */
	private static final String GUARD = "guard";
	/**
	 * The process's phase variable; its declaration is removed from the module, and assignments to
	 * it only set a block's phase instead of producing definitions.
	 */
	private NodeVariable currentPhaseVar;
	/**
	 * Set at each process begin; the callbacks skip concurrent processes.
	 */
	private boolean isConcurrent;

	/**
	 * Sorted case values of the enclosing phase case, set in onCaseBegin and nulled in onCaseEnd;
	 * these are the phases a block can be entered from.
	 */
	private List<Integer> prevPhases; // List of previous phases
	/**
	 * Smallest child phase of the inner (non-phase) switch being visited, or -1 outside any such
	 * switch; onBlockBegin uses it to choose between defining at once and deferring to
	 * mergeBlocks.
	 */
	private int basicPhase;
	/**
	 * Keyed by the phase each block assigns, so a later block with the same phase replaces an
	 * earlier one; blocks that assign no phase get key 0.
	 */
	private Map<Integer, BlockBuilder> blocksMap; // Map of a current process blocks
	private Map<Integer, Integer> phaseMap; // Map of inner (switch) phases to a basic phase
	/**
	 * Per variable, the value each block of the current inner switch assigns to it; filled by
	 * collectAssignments and consumed by mergeBlocks.
	 */
	private Map<NodeVariable, Map<BlockBuilder, Node>> switchAssignments;

	public PhaseGaddFormulaVisitor(HlddModel model) {
		super(model);
		basicPhase = -1;
	}

	@Override
	public void onProcessBegin(ModuleProcess process) {
		isConcurrent = ((CfgProcess) process).isConcurrent();
		if (isConcurrent)
			return;
		super.onProcessBegin(process);
		Module currentModule = getCurrentModule();
		currentPhaseVar = GaddHlddUtils.getPhaseVariable(currentModule, process);
		if (currentPhaseVar != null)
			currentModule.removeDeclaration(currentPhaseVar);
		// Rebuilt for each process; prevPhases and switchAssignments are instead cleared by
		// onCaseEnd and onSwitchEnd.
		blocksMap = new LinkedHashMap<>();
		phaseMap = new HashMap<>();
	}

	@Override
	public void onProcessEnd(ModuleProcess process) {
		if (isConcurrent)
			return;
		// Order matters. addHldds adds final-version uses to the phase 0 block, refineUses turns
		// all phased uses into variableValueMap entries, and only then is the invariant built from
		// that map (by the base class, which also closes the use/def container).
		addHldds();
		// Blocks are refined in ascending phase order, not in the order they were visited.
		for (BlockBuilder block : sortBlocks())
			refineUses(block);
		super.onProcessEnd(process);
	}

	@Override
	public void onSwitchBegin(CfgSwitchStatement switchNode) {
		if (!isConcurrent && !isPhase(switchNode)) {
			// Example: cases assigning phases 4, 2 and 5 give [2, 4, 5]; basicPhase becomes 2 and
			// phases 4 and 5 map to 2, so whereDef and getGuardExpression treat them as phase 2.
			List<Integer> nextPhases = getChildPhases(switchNode);
			basicPhase = nextPhases.get(0);
			for (int i = 1; i < nextPhases.size(); i++)
				phaseMap.put(nextPhases.get(i), basicPhase);
			// A fresh map per inner switch, so mergeBlocks only sees this switch's assignments.
			switchAssignments = new HashMap<>();
		}
	}

	@Override
	public void onSwitchEnd(CfgSwitchStatement switchNode) {
		if (!isConcurrent && !isPhase(switchNode)) {
			// Runs after every case block of the switch has been visited, so all branch
			// assignments are in switchAssignments.
			mergeBlocks();
			basicPhase = -1;
			switchAssignments = null;
		}
	}

	@Override
	public void onCaseBegin(CfgCaseStatement caseNode) {
		if (isConcurrent)
			return;
		if (isPhase(caseNode)) {
			// A phase case has no condition of its own; its values become the predecessor phases
			// of the block inside it.
			prevPhases = getPrevPhases(caseNode);
			currentCase = Nodes.TRUE;
		} else {
			// Inside an inner switch the case condition becomes the block guard, and it is passed
			// to the collector together with the disjunction of the predecessor guards.
			if (caseNode.isDefault())
				currentCase = getDefaultCaseCondition(caseNode);
			else
				currentCase = getCaseCondition(caseNode);

			if (collectUseDef)
				collector.collectUsesGuard(hlddProcess, currentCase, getPrevGuardsDisj(prevPhases));
		}
	}

	@Override
	public void onCaseEnd(CfgCaseStatement caseNode) {
		if (isConcurrent)
			return;
		if (isPhase(caseNode)) {
			prevPhases = null;
		}
		currentCase = null;
	}

	@Override
	public void onBlockBegin(CfgBlockStatement block) {
		if (isConcurrent)
			return;
		// The assignment to the phase variable sets the block's phase, which stays 0 if there is
		// none; every other assignment goes into the mapping and counts as a defined variable.
		Map<Node, Node> mapping = new HashMap<>();
		int phase = 0;
		for (Map.Entry<NodeVariable, Node> entry: getAssignmentMap(block.getAssignments()).entrySet()) {
			if (entry.getKey().equals(currentPhaseVar))
				phase = getInt((NodeValue) entry.getValue());
			else {
				mapping.put(entry.getKey(), entry.getValue());
				definedVariables.add(entry.getKey());
			}
		}
		BlockBuilder blockNode = new BlockBuilder(phase, prevPhases);
		// The case condition is rewritten to the variable versions that reach this block from its
		// predecessor phases, and those versions become uses of the block.
		Node guardExpr = labelVariables(currentCase, prevPhases);
		blockNode.addUses(ExprUtils.getVariables(guardExpr));
		// The guard variable of this phase is defined as the block guard conjoined with having
		// come from a predecessor phase, except for phase 1.
		NodeVariable guardExt = getGuardVariable(phase);
		Node guardExtExpr = getGuardExtExpression(guardExpr, phase, prevPhases);
		variableValueMap.put(guardExt, guardExtExpr);
		// Outside an inner switch definitions are recorded at once; inside one they are held until
		// onSwitchEnd merges them.
		if (basicPhase == -1)
			setBlockDefsUses(blockNode, mapping);
		else
			collectAssignments(blockNode, mapping);
		if (collectUseDef) {
			collector.collectUseDefs(hlddProcess, mapping, guardExt);
		}
		blocksMap.put(phase, blockNode);
	}

	/**
	 * Returns the blocks ordered by phase, independent of blocksMap's insertion order.
	 */
	private List<BlockBuilder> sortBlocks() {
		List<BlockBuilder> sortedBlocks = new LinkedList<>(blocksMap.values());
		sortedBlocks.sort(Comparator.comparingInt(BlockBuilder::getPhase));
		return sortedBlocks;
	}

	/**
	 * Takes each case's first statement as a block; cases whose block assigns no phase are
	 * skipped, and the result is ascending.
	 */
	private List<Integer> getChildPhases(CfgSwitchStatement switchStatement) { 
		List<Integer> phases = new LinkedList<>();
		for (int i = 0; i < switchStatement.getStatementNum(); i++) {
			CfgCaseStatement caseStatement = (CfgCaseStatement) switchStatement.getStatement(i);
			CfgBlockStatement blockStatement = (CfgBlockStatement) caseStatement.getStatement(0);
			int phase = getPhase(blockStatement.getAssignments());
			if (phase != -1) phases.add(phase);
		}
		phases.sort(Integer::compareTo);
		return phases;
	}

	/**
	 * Returns the constant assigned to the phase variable, or -1 when the assignments contain
	 * none.
	 */
	private int getPhase(Collection<Assignment> assignments) {
		for (Assignment assignment: assignments)
			if (assignment.getVariable().equals(currentPhaseVar)) {
				return getInt((NodeValue) assignment.getRight());
			}
			return -1;
	}


	/**
	 * Only plain variable targets are recorded; element targets (select keys) are not merged.
	 */
	private void collectAssignments(BlockBuilder blockNode, Map<Node, Node> mapping) {
		for (Map.Entry<Node, Node> entry: mapping.entrySet())
			if (entry.getKey() instanceof NodeVariable) {
				NodeVariable variable = (NodeVariable) entry.getKey();
				Node value = entry.getValue();
				Map<BlockBuilder, Node> assignments;
				if (switchAssignments.containsKey(variable))
					assignments = switchAssignments.get(variable);
				else
					assignments = new HashMap<>();
				assignments.put(blockNode, value);
				switchAssignments.put(variable, assignments);
			}
	}

	/**
	 * For each variable, builds one if-then-else over the guards of the branch blocks that assign
	 * it and defines the result in the basic-phase block. Example: x := a in phase 2 and x := b in
	 * phase 4 give ite(guard_2, a, ite(guard_4, b, x)), or the two swapped, since the chain
	 * follows HashMap iteration; paths with no assignment keep x. An array variable gets one chain
	 * per index of its first declared range.
	 */
	private void mergeBlocks() {
		for (Map.Entry<NodeVariable, Map<BlockBuilder, Node>> entry: switchAssignments.entrySet()) {
			NodeVariable variable = entry.getKey();
			Map<BlockBuilder, Node> assignments = entry.getValue();
			if (!assignments.isEmpty()) {
				HashMap<Node, Node> varAssignment = new HashMap<>();
				if (variable.isType(DataTypeId.MAP)) {
					Integer [] ranges = getRanges(variable);
					if (ranges != null)
						for (int i = ranges[0]; i <= ranges[1]; i++) {
							Node index = NodeValue.newInteger(i);
							varAssignment.put(Nodes.select(variable, index),
									getIte(variable, index, assignments.entrySet().iterator(), new HashMap<>()));
						}
				} else
					varAssignment.put(variable, getIte(variable, assignments.entrySet().iterator()));
				setBlockDefsUses(blocksMap.get(basicPhase), varAssignment);
			}
		}
	}

	/**
	 * Each phased use that has no value yet is tied to the version chosen from the phases,
	 * reachable from the block's predecessors, that define the original variable.
	 */
	private void refineUses(BlockBuilder block) {
		for (NodeVariable variable: block.getAllUses())
			if (!variableValueMap.containsKey(variable))
				if (variable.getUserData() instanceof PhasedDescriptor) {
					NodeVariable original = ((PhasedDescriptor) variable.getUserData()).getOriginal();
					List<Integer> defPhases = whereDef(original, block.getPrevPhases(), new HashSet<>());
					variableValueMap.put(variable, getPreviousVar(defPhases, original));
				}
	}


	/**
	 * With no defining phase the original variable is used. Otherwise the choice is the version
	 * named by all defining phases, e.g. x_st_1_3 for [1, 3], and unless the choice already has a
	 * value, its selection ite is stored as a key in variableValueMap with value TRUE.
	 */
	private NodeVariable getPreviousVar(List<Integer> defPhases, NodeVariable original) {
		if (!defPhases.isEmpty()) {
			Collections.sort(defPhases); // Sorting ascendingly
			NodeVariable choice = getVarVersion(original, defPhases);
			if (!variableValueMap.containsKey(choice))
				variableValueMap.put(getIte(original, choice, defPhases, defPhases.size() - 1), Nodes.TRUE);
			return choice;
		} else
			return original;
	}

	/**
	 * Walks back from the given phases, mapping inner-switch phases to their basic phase and
	 * stopping at phase 0 and at phases already visited. Example: prev [1, 2], x defined in phase
	 * 1, and block 2 with prev [1] and no definition: phase 1 yields [1], and phase 2 recurses to
	 * phase 1, which is already visited, so the result is [1].
	 */
	private List<Integer> whereDef(NodeVariable variable, List<Integer> phases, Set<Integer> visited) {
		List<Integer> defList = new LinkedList<>();
		for (Integer prevPhase: phases) {
			int phase = phaseMap.getOrDefault(prevPhase, prevPhase);
			if (!visited.contains(phase))
				if (phase != 0) {
					visited.add(phase);
					defList.addAll(whereDef(variable, phase, visited));
				}
		}
		return defList;
	}

	/**
	 * A block that defines the variable ends the search on that path; otherwise the search
	 * continues through the block's own predecessors.
	 */
	private List<Integer> whereDef(NodeVariable variable, int currentPhase, Set<Integer> visited) {
		List<Integer> defList = new LinkedList<>();
		BlockBuilder block = blocksMap.get(currentPhase);
		if (block.defines(variable))
			defList.add(currentPhase);
		else
			defList.addAll(whereDef(variable, block.getPrevPhases(), visited));
		return defList;
	}

	/**
	 * A basic phase's guard covers the inner-switch phases merged into it: the guards of phase 2
	 * and of phases mapped to 2 are OR-ed, and a lone guard is returned as is.
	 */
	private Node getGuardExpression(int phase) {
		Set<Integer> subPhases = phaseMap.entrySet().stream()
				.filter(entry -> entry.getValue() == phase)
				.collect(HashSet::new, (set, entry) -> set.add(entry.getKey()), AbstractCollection::addAll);
		subPhases.add(phase);
		Set<Node> guards = new HashSet<>();
		for (Integer subPhase: subPhases)
			guards.add(getGuardVariable(subPhase));
		return guards.size() > 1 ? Nodes.or(guards) : guards.iterator().next();
	}

	/**
	 * Builds, from the highest phase down, ite(guard_p, choice == x_p, ...) and ends with choice
	 * == original. Example: phases [1, 3] give ite(g3, c == x_3, ite(g1, c == x_1, c == x)).
	 */
	private Node getIte(NodeVariable original, NodeVariable choice, List<Integer> phases, int position) {
		if (position >= 0) {
			int phase = phases.get(position);
			Node guardExpr = getGuardExpression(phase);
			NodeVariable version = getVarVersion(original, phase);
			Node expr = Nodes.eq(choice, version);
			return Nodes.ite(guardExpr, expr, getIte(original, choice, phases, position - 1));
		} else
			return Nodes.eq(choice, original);
	}

	/**
	 * Consumes the iterator: each entry adds ite(guard of its block's phase, its value, rest), and
	 * the original ends the chain.
	 */
	private Node getIte(Node original, Iterator<Map.Entry<BlockBuilder, Node>> iterator) {
		if (iterator.hasNext()) {
			Map.Entry<BlockBuilder, Node> entry = iterator.next();
			int phase = entry.getKey().getPhase();
			NodeVariable extGuard = getGuardVariable(phase);
			return Nodes.ite(extGuard, entry.getValue(), getIte(original, iterator));
		} else
			return original;
	}

	/**
	 * Value of original[index] after the inner switch. A branch's store applies only when its
	 * index equals index, and it records source[index] as that branch's fallback; array variables
	 * give their element, and other values are taken whole. After all branches, the fallbacks are
	 * chained by guard, ending with original[index].
	 */
	private Node getIte(NodeVariable original, Node index, Iterator<Map.Entry<BlockBuilder, Node>> iterator,
						Map<BlockBuilder, Node> guardSrcMap) {
		if (iterator.hasNext()) {
			Map.Entry<BlockBuilder, Node> entry = iterator.next();
			int phase = entry.getKey().getPhase();
			NodeVariable extGuard = getGuardVariable(phase);
			Node value, condition;
			if (GaddHlddUtils.isStore(entry.getValue())) {
				NodeOperation store = (NodeOperation) entry.getValue();
				Node source = store.getOperand(0);
				Node srcIndex = store.getOperand(1);
				// The constant index is converted to the store index's type so that the equality
				// compares like types.
				int intVal = getInt((NodeValue) index);
				Node castIndex = NodeUtils.getValue(intVal, srcIndex.getDataType());
				value = store.getOperand(2);
				condition = Nodes.and(extGuard, Nodes.eq(srcIndex, castIndex));
				guardSrcMap.put(entry.getKey(), Nodes.select(source, index));
			} else {
				if (entry.getValue() instanceof NodeVariable && entry.getValue().isType(DataTypeId.MAP)) {
					condition = extGuard;
					value = Nodes.select(entry.getValue(), index);
				} else {
					condition = extGuard;
					value = entry.getValue();
				}
			}
			return Nodes.ite(condition, value, getIte(original, index, iterator, guardSrcMap));
		} else
			return getIte(Nodes.select(original, index), guardSrcMap.entrySet().iterator());
	}

	/**
	 * Replaces every variable in the expression with its version for the given phases; the walk's
	 * first result is the rewritten tree.
	 */
	private Node labelVariables(Node node, List<Integer> phases) {
		NodeTransformer transformer = new NodeTransformer();
		TransformerRule rule = new TransformerRule() {
			public boolean isApplicable(Node node) {
				return node.getKind().equals(Node.Kind.VARIABLE);
			}

			public Node apply(Node node) {
				if (node instanceof NodeVariable) {
					NodeVariable variable = (NodeVariable) node;
					return getVarVersion(variable, phases);
				} else {
					return node;
				}
			}
		};
		transformer.addRule(Node.Kind.VARIABLE, rule);
		transformer.walk(node);
		return transformer.getResult().iterator().next();
	}

	// Adds HLDDs for defined variables
	private void addHldds() {
		// SSA versions and the phase variable get no HLDD.
		for (NodeVariable variable: definedVariables)
			if (!isSsaVersion(variable) && !variable.equals(currentPhaseVar)) {
				// The version over the phase 0 block's predecessors is taken as the final value;
				// this needs blocksMap to hold a phase 0 block.
				List<Integer> finalPhases = blocksMap.get(0).getPrevPhases();
				NodeVariable finalVersion = getVarVersion(variable, finalPhases);
				// Adds the final version as a use of the phase 0 block
				blocksMap.get(0).addUse(finalVersion);
				if (variable.isType(DataTypeId.MAP)) {
					// Elements are indexed over the declared range, as in the invariant.
					Integer[] ranges = getRanges(variable);
					if (ranges != null)
						for (int i = ranges[0]; i <= ranges[1]; i++) {
							Node index = NodeValue.newInteger(i); // TODO: Support non-integer indices
							NodeVariable element = VersionUtils.getArrayElement(variable, index);
							Node select = Nodes.select(finalVersion, index);
							addHldd(element, select, false);
						}
				} else {
					addHldd(variable, finalVersion, false);
				}
			}
	}

	// Updates variableValueMap and updates a defined variables set and a list of use variables
	private void setBlockDefsUses(BlockBuilder block, Map<Node, Node> mapping) {
		for (Map.Entry<Node, Node> entry : mapping.entrySet()) {
			Node variable = entry.getKey();
			Node assignment = entry.getValue();
			// Right-hand sides read versions from the enclosing phase case's predecessors (the
			// prevPhases field), while the target gets the version of this block's phase.
			Node transformedAssignment = labelVariables(assignment, prevPhases);
			Node nextPhaseVersion = getNextPhaseVersion(variable, block.getPhase());
			NodeVariable definedVariable = getDefinedVariable(variable);
			// Targets that are neither variables nor selects give null and are ignored.
			if (nextPhaseVersion != null && definedVariable != null) {
				block.addDefine(definedVariable);
				block.addUses(ExprUtils.getVariables(transformedAssignment));
				// A store into an array is expanded element by element instead of being recorded
				// whole.
				if (nextPhaseVersion instanceof NodeVariable &&
						nextPhaseVersion.isType(DataTypeId.MAP) &&
						GaddHlddUtils.isStore(transformedAssignment)) {
					addArray((NodeVariable) nextPhaseVersion, (NodeOperation) transformedAssignment);
				} else
					variableValueMap.put(nextPhaseVersion, transformedAssignment);
			}
		}
	}

	/**
	 * For a variable, its version for the phase; for a select, the select with its array relabeled
	 * to that phase; otherwise null.
	 */
	private Node getNextPhaseVersion(Node node, int phase) {
		if (node instanceof NodeVariable)
			return getVarVersion((NodeVariable) node, phase);
		if (GaddHlddUtils.isSelect(node)) {
			List<Integer> phases = new ArrayList<>();
			phases.add(phase);
			return labelVariables(node, phases);
		}
		return null;
	}

	/**
	 * The array variable of a select, taken as the first variable found in it.
	 */
	private NodeVariable getDefinedVariable(Node node) {
		if (node instanceof NodeVariable)
			return (NodeVariable) node;
		if (GaddHlddUtils.isSelect(node)) {
			return ExprUtils.getVariables(node).iterator().next();
		}
		return null;
	}

	/**
	 * Defines each element of dst within its declared range; without a declared range nothing is
	 * defined.
	 */
	private void addArray(NodeVariable dst, NodeOperation store) {
		Node source = store.getOperand(0);
		Node index = store.getOperand(1);
		Node value = store.getOperand(2);
		Integer[] ranges = getRanges(dst);
		if (ranges != null) {
			for (int i = ranges[0]; i <= ranges[1]; i++) {
				addElement(dst, source, value, index, i);
			}
		}
	}

	/**
	 * Bounds of the first index range as {low, high}, used inclusively by the callers' loops; null
	 * when the variable has no descriptor or no ranges.
	 */
	private Integer[] getRanges(NodeVariable variable) {
		VariableDescriptor descriptor = getDescriptor(variable);
		if (descriptor != null) {
			List<Range> ranges = descriptor.getIndexRanges();
			if (ranges != null && !ranges.isEmpty()) {
				Range range = ranges.get(0); // TODO: Support more than 1 dimension
				int minRange = getInt((NodeValue) range.getLow());
				int maxRange = getInt((NodeValue) range.getHigh());
				return new Integer[] {minRange, maxRange};
			}
		}
		return null;
	}

	/**
	 * Example: store(a, 2, v) over range 0..3 defines dst[2] = v and dst[i] = a[i] for the rest; a
	 * non-constant index j gives dst[i] = ite(j == i, v, a[i]).
	 */
	private void addElement(Node dst, Node source, Node value, Node srcIndex, int dstIndex) {
		// The loop index is built in the store index's type so that the selects and the comparison
		// match it.
		NodeValue currentIndex = getValue(srcIndex.getDataType(), dstIndex);
		Node selectSrc = Nodes.select(source, currentIndex);
		Node selectDst = Nodes.select(dst, currentIndex);
		Node expr = getArrayElemValue(value, selectSrc, srcIndex, currentIndex);
		variableValueMap.put(selectDst, expr);
	}

	private Node getArrayElemValue(Node value, Node defaultValue, Node srcIndex, Node dstIndex) {
		if (srcIndex instanceof NodeValue) {
			if (getInt((NodeValue) dstIndex) == getInt((NodeValue) srcIndex))
				return value;
			else
				return defaultValue;
		} else {
			return Nodes.ite(Nodes.eq(srcIndex, dstIndex), value, defaultValue);
		}
	}

	/**
	 * Phased versions carry a descriptor pointing to their original, which is followed until a
	 * VariableDescriptor is found or there is none.
	 */
	private VariableDescriptor getDescriptor(NodeVariable variable) {
		Object userData = variable.getUserData();
		if (userData instanceof PhasedDescriptor)
			return getDescriptor(((PhasedDescriptor) userData).getOriginal());
		else if (userData instanceof VariableDescriptor)
			return (VariableDescriptor) userData;
		else
			return null;
	}

	/**
	 * Bit vectors get the target's size; integers are built directly; any other type throws.
	 */
	private NodeValue getValue(DataType targetType, int intValue) {
		if (targetType.isTypeId(DataTypeId.BIT_VECTOR)) {
			return NodeValue.newBitVector(intValue, targetType.getSize());
		}
		if (targetType.isTypeId(DataTypeId.LOGIC_INTEGER)) {
			return NodeValue.newInteger(intValue);
		}
		throw new IllegalArgumentException(String.format("Can't transform Integer to %s", targetType.toString()));
	}

	/**
	 * Integers and bit vectors are read directly; any other value is first converted through
	 * TransformerUtils.toInt.
	 */
	private int getInt(NodeValue value) {
		if (value.isType(DataTypeId.LOGIC_INTEGER)) {
			return value.getInteger().intValue();
		} else if (value.isType(DataTypeId.BIT_VECTOR))
			return value.getBitVector().bigIntegerValue(false).intValue();
		else
			return ((NodeValue) TransformerUtils.toInt(value)).getInteger().intValue();
	}

	/**
	 * Case values of a phase case, sorted ascending; a default case has no phase values and is
	 * rejected.
	 */
	private List<Integer> getPrevPhases(CfgCaseStatement caseNode) {
		List<Integer> result = new LinkedList<>();
		if (caseNode.isDefault())
			throw new RetrascopeException("Phase switch has a default case!");
		for (NodeValue value: caseNode.getValues())
			result.add(getInt(value));
		Collections.sort(result);
		return result;
	}

	// Creates a versioned variable based on a single phase
	private NodeVariable getVarVersion(NodeVariable variable, int phase) {
		LinkedList<Integer> list = new LinkedList<>();
		list.add(phase);
		return getVarVersion(variable, list);
	}

	// Creates a versioned variable based on a list of previous phases and a variable
	private NodeVariable getVarVersion(NodeVariable variable, List<Integer> phases) {
		// Inputs, SSA versions, already phased versions and the single-phase list [0] keep the
		// variable unchanged. Otherwise the name is looked up before being declared, so the same
		// variable and phases give the same NodeVariable.
		if (prevPhaseIs0(phases) || isInput(variable) || isSsaVersion(variable) || isPhasedVersion(variable))
			return variable;
		return getVariable(getPhasedName(variable.getName(), phases), variable.getDataType(), new PhasedDescriptor(variable, phases));
	}

	// Checks if a list of previous phases consists only of phase 0
	private boolean prevPhaseIs0(List<Integer> phases) {
		return phases.size() == 1 && phases.get(0) == 0;
	}

	// Checks if a variable is an input in the module (it is predefined)
	private boolean isInput(NodeVariable variable) {
		return getCurrentModule().declaresInput(variable.getName());
	}

	// Checks if a variable is a SSA version
	private boolean isSsaVersion(NodeVariable variable) {
		return GaddHlddUtils.getOriginalVariable(variable) != null;
	}

	private boolean isPhasedVersion(NodeVariable variable) {
		return variable.getUserData() instanceof PhasedDescriptor;
	}

	// Finds a variable with a given name in the current module or creates a new one
	private NodeVariable getVariable(String varName, DataType dataType, Object userData) {
		Module currentModule = getCurrentModule();
		// An existing declaration is reused as is; userData is only set on a newly created
		// variable.
		if (currentModule.declares(varName))
			return currentModule.getVariable(varName);
		else {
			NodeVariable variable = new NodeVariable(varName, dataType);
			variable.setUserData(userData);
			currentModule.declareVariable(variable);
			return variable;
		}
	}

	private NodeVariable getGuardVariable(int phase) {
		// Example: phase variable st and phase 3 give guard_st_3, a boolean whose empty
		// PhasedDescriptor makes it count as a phased version.
		String guardName = String.format("%s_%s_%s", GUARD, currentPhaseVar.getName(), phase);
		return getVariable(guardName, DataType.BOOLEAN, new PhasedDescriptor());
	}

	/**
	 * Example: x, phase variable st and phases [1, 2] give x_st_1_2.
	 */
	private String getPhasedName(String varName, List<Integer> phases) {
		StringBuilder nameBuilder = new StringBuilder();
		nameBuilder.append(String.format("%s_%s", varName, currentPhaseVar.getName()));
		for (int phase: phases)
			nameBuilder.append(String.format("_%s", phase));
		return nameBuilder.toString();
	}

	private Node getGuardExtExpression(Node guardExpr, int phase, List<Integer> previousPhases) {
		// Phase 1 takes the guard alone; every other phase also requires one predecessor guard to
		// hold.
		if (phase == 1)
			return guardExpr;
		return Nodes.and(guardExpr, getPrevGuardsDisj(previousPhases));
	}

	private Node getPrevGuardsDisj(List<Integer> previousPhases) {
		List<NodeVariable> prevGuards = new LinkedList<>();
		for (Integer prevPhase: previousPhases)
			prevGuards.add(getGuardVariable(prevPhase));
		// A single guard is returned without an OR.
		return prevGuards.size() == 1 ? prevGuards.get(0) : Nodes.or(prevGuards);
	}

	private boolean isPhase(CfgCaseStatement caseNode) {
		return isPhase((CfgSwitchStatement) caseNode.getParent());
	}

	/**
	 * A switch is a phase switch when its condition is the phase variable itself.
	 */
	private boolean isPhase(CfgSwitchStatement switchNode) {
		return switchNode.getCondition().equals(currentPhaseVar);
	}
}
