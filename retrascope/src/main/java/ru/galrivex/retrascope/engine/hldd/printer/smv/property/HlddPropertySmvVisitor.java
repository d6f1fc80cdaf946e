package ru.galrivex.retrascope.engine.hldd.printer.smv.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.MetaInfoType;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.engine.hldd.printer.smv.basis.HlddClockedVisitorBase;
import ru.galrivex.retrascope.engine.hldd.printer.smv.basis.ModelCheckingMethod;
import ru.galrivex.retrascope.engine.hldd.printer.smv.utils.SmvReservedWords;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.property.ModuleProperty;
import ru.galrivex.retrascope.result.property.ProcessProperty;
import ru.galrivex.retrascope.util.Log;

/**
 * This visitor to retrieve an HLDD model and print to SMV with properties.
 */

public final class HlddPropertySmvVisitor extends HlddClockedVisitorBase {
	/**
	 * CTL/LTL specification type.
	 */
	
	private boolean printCtl = false;
	
	private NodeVariable currentPhaseVar;
	protected Map<NodeVariable, Node> inputs = new HashMap<>();
	private Collection<GuardedAction> resets = new ArrayList<>();
	protected Map<String, ModuleProperty> properties = new HashMap<>();
	private ModuleProperty curPropertyContainer;
	private ProcessProperty curAssertGroup;
	
	/**
	 * Constructs a property visitor with the output SMV file name.
	 * 
	 * @param fileName the output SMV file name.
	 */
	
	public HlddPropertySmvVisitor(final String fileName) {
		super(fileName);
	}
	
	/**
	 * Set CTL/LTL specification type.
	 * 
	 * @param method model checking method.
	 */
	
	public void setSpecType(final String method) {
		// An unrecognised method makes getEnumValue return null, which cannot be switched on.
		final ModelCheckingMethod checkingMethod = ModelCheckingMethod.getEnumValue(method);
		if (checkingMethod == null)
			throw new RetrascopeException("Unknown model checking method: " + method);
		switch (checkingMethod) {
		case CTL_BDD:
			printCtl = true;
			break;
		case LTL_BMC:
		case LTL_MSAT:
			printCtl = false;
			break;
		// PSL methods fall back to LTL output, since only CTL and LTL specifications are printed.
		case PSL_BDD:
		case PSL_BMC:
			printCtl = false;
			Log.warn("Option %s cannot be applied to %s. Using ltl-bmc instead.", method, HlddPropertySmvPrinter.ENGINE_ID);
			break;
		default:
			throw new RetrascopeException("Unknown model checking method: " + method);
		}
	}
	
	/**
	 * Unified aggregation function for the external adding of assertions.
	 * 
	 * @param assertions assertions for adding.
	 */
	
	public void addAssertions(Map<String,ModuleProperty> assertions) {
		properties = assertions;
	}
		
	/**
	 * Prints the beginning of the module in terms of SMV-language,
	 * collects the reset guarded actions of the module processes
	 * and the initial values of the module inputs.
	 * 
	 * @param hlddModule the specified module.
	 */
	
	@Override
	public void onModuleBegin(Module hlddModule) {
		// The container has to be selected before super.onModuleBegin, because that call reaches
		// getClock, which reads curPropertyContainer.
		setCurPropertyContainer(hlddModule.getName());
		
		super.onModuleBegin(hlddModule);
		// Reset guarded actions are gathered only for modules that have a property container with
		// a clock.
		if (curPropertyContainer != null && curPropertyContainer.getClock() != null) {
			for (ProcessProperty group: curPropertyContainer.getProcessMap().values()) {
				if (group.getRstGuardedAction() != null && group.getRstGuardedAction().size() > 0)
					resets.addAll(group.getRstGuardedAction());
			}
		}
		
		// The CTL input condition takes the inputs of this module only.
		inputs.clear();
		for (NodeVariable input : hlddModule.getInputs())
			inputs.put(input, hlddModule.getDeclaration(input).getInitialValue());
	}
	
	/**
	 * @return clock of the container of the assertions.
	 */
	
	@Override
	protected NodeVariable getClock() {
		if (curPropertyContainer != null)
			return curPropertyContainer.getClock();
		
		return null;
	}

	/**
	 * Resets the reset condition list.
	 * 
	 * @param hlddModule the exited module.
	 */
	
	@Override
	public void onModuleEnd(Module hlddModule) {
		// Resets are cleared per module so that one module's resets never leak into the next.
		resets = new ArrayList<>();
	}

	/**
	 * Selects the assertion group of the process and its phase variable.
	 * 
	 * @param process the entered process.
	 */

	@Override
	public void onProcessBegin(ModuleProcess process) {
		// The group must be chosen before super.onProcessBegin runs. If there is no container, no
		// group is selected.
		setCurAssertGroup(process.getName());

		super.onProcessBegin(process);
		if (process.hasMetaInfo(MetaInfoType.PHASE_VAR_NAME)) {
			String phaseName = process.getStringMetaInfo(MetaInfoType.PHASE_VAR_NAME);
			// The phase variable decides which reset guards are kept in getResetCondition.
			currentPhaseVar = currentModule.getVariable(phaseName);
		} else
			currentPhaseVar = null;
	}

	/**
	 * Prints the assertions of the process assertion group.
	 * 
	 * @param process the exited process.
	 */
	
	@Override
	public void onProcessEnd(ModuleProcess process) {
		if (curAssertGroup != null)
			printAssertions();

		super.onProcessEnd(process);
	}
	
	/**
	 * Selects the property container with the specified name.
	 * 
	 * @param name name of the property container
	 */
	private void setCurPropertyContainer(String name) {
		curPropertyContainer = properties.getOrDefault(name, null);
	}
	
	/**
	 * Selects the process property with the specified name
	 * from the current property container.
	 * 
	 * @param name name of the named process property
	 */
	
	private void setCurAssertGroup(String name) {
		curAssertGroup = null;
		if (curPropertyContainer != null) {
			curAssertGroup = curPropertyContainer.getProcessMap().getOrDefault(name, null);
		}
	}

	/**
	 * Writes the current property group to the output channel.
	 */
	
	private void printAssertions() {
		// Each property is negated and written as "F p" for LTL or "EF p" for CTL, so a
		// counterexample is a trace that reaches p.
		String assertionDecl = printCtl ?
				SmvReservedWords.CTLSPEC.toString() : SmvReservedWords.LTLSPEC.toString();
		String futureOperator = printCtl ? "EF" : "F";
		for (Node node : curAssertGroup.getProperties()) {
			append(assertionDecl);
			String reachCond = String.format("(%s %s)", futureOperator, getExprDescription(node));
			// With no resets, the bare negated reachability formula is printed.
			if (resets.size() == 0) {
				appendLine(String.format("  ! %s;", reachCond));
			} else {
				String rstCond = String.format("(%s)", getExprDescription(getResetCondition()));
				if (printCtl) {
// ! E [inputsCond U (rstCond & reachCond)]
					String inputsCond = getExprDescription(getInitialInputsCondition());
					// In CTL, the inputs must hold their initial values until reset and
					// reachability hold together.
					appendLine(String.format(" ! E [(%s) U (%s & %s)];", inputsCond, rstCond, reachCond));
				} else {
// ! (X rstCond & reachCond)
					appendLine(String.format(" ! ( X %s & %s);", rstCond, reachCond));
				}
			} // if-else
		} // for

		appendLine();
	}

	/**
	 * Form the resulting reset node from the reset condition and initial process state.
	 * The initial process state is added unless it is a boolean value.
	 * @return reset condition.
	 */
	private Node getResetCondition() {
		List<Node> guards = new ArrayList<>();
		for (GuardedAction guardedAction : resets) {
			Node guard = guardedAction.getGuardNode();
			Set<NodeVariable> uses = guardedAction.getGuardUses();

			// When a phase variable exists, guards that use a single variable are dropped and only
			// guards using more than one variable are kept.
			if (currentPhaseVar == null || uses.size() > 1)
				guards.add(guard);
		}

		// When no guards survive, the result comes from ExprUtils.getConjunction called on an
		// empty array.
		Node resetGuard = ExprUtils.getConjunction(guards.toArray(new Node[0]));
		Node initStateNode = curAssertGroup.getInitValueState(); 
		Node result;

		// The initial state is conjoined unless it is a boolean constant. For example, a constant
		// true is skipped and only the reset guard is returned.
		if (initStateNode.getKind() != Node.Kind.VALUE || !initStateNode.isType(DataType.BOOLEAN))
			result = ExprUtils.getConjunction(initStateNode, resetGuard);
		else {
			result = resetGuard;
		}
		return result;
	}

	/**
	 * Form the conjunction of equations of the inputs to their initial values.
	 * @return result equation node
	 */
	private Node getInitialInputsCondition() {
		Collection<Node> equations = new ArrayList<>();

		for (Entry<NodeVariable, Node> entry : inputs.entrySet()) {
			// Inputs declared without an initial value are left out of the equations.
			if (entry.getValue() != null) {
				equations.add(Nodes.eq(entry.getKey(), entry.getValue()));
			} // if
		} // for

		return ExprUtils.getConjunction(equations.toArray(new Node[0]));
	}

}
