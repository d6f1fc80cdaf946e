/*
 * Wraps each process body in a condition derived from its event list, after the whole module has
 * been visited. Positive-edge events become equality with 1 and negative-edge events equality with
 * 0, all joined by OR. The old body goes into the TRUE case of a new switch, and an empty FALSE
 * case is added. Processes whose list yields no condition keep their body as is.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.LinkedList;
import java.util.List;

import ru.galrivex.castle.ast.RangedVariable;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.Nodes;
import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Module;
import ru.galrivex.retrascope.model.basis.ModuleProcess;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;
import ru.galrivex.retrascope.util.LogMessage;
import ru.galrivex.retrascope.util.NodeUtils;

/*
 * Transform castle EventList to fortress Node expression
 */
public class CfgEventListToNodeBackend extends CfgEmptyVisitor
{
	public static final String NAME = "events_to_node";

	@Override
	public void onModuleEnd(Module module) 
	{
		for (ModuleProcess process : module.getProcesses())
		{
			EventList eventList = process.getEventList();
			Node eventNode = toNode(eventList);
			// toNode returns null for an empty list or one holding only ANY_EDGE events, and such
			// a process is left untouched.
			if (eventNode == null)
				continue;
			// The children are copied out before removeAllStatements clears them, so they can be
			// re-added under the true case.
			List<Statement> statements = new LinkedList<Statement>();
			for (int i = 0; i < process.getStatementNum(); i++)
				statements.add(process.getStatement(i));
			process.removeAllStatements();
			CfgSwitchStatement eventSwitch = new CfgSwitchStatement(eventNode);
			CfgCaseStatement trueCase = new CfgCaseStatement(Nodes.TRUE);
			CfgCaseStatement falseCase = new CfgCaseStatement(Nodes.FALSE);
			trueCase.addAll(statements);
			eventSwitch.add(trueCase);
			eventSwitch.add(falseCase);
			process.add(eventSwitch);
		}
	}

	/**
	 * Events posedge clk and negedge rst give (clk == 1) or (rst == 0), with each constant typed
	 * like its variable. ANY_EDGE adds no term. Any other event type throws.
	 */
	private Node toNode(EventList eventList) 
	{
		Node result = null;
		for (Event event : eventList)
		{
			RangedVariable variable = event.getRangedVariable();
			Node varNode = variable.toNode();
			switch (event.getType())
			{
				case POSITIVE_EDGE:
					Node trueNode = Nodes.eq(varNode, NodeUtils.getValue(1, varNode.getDataType()));
					result = result == null ? trueNode: Nodes.or(result, trueNode);
					break;
				case NEGATIVE_EDGE:
					Node falseNode = Nodes.eq(varNode, NodeUtils.getValue(0, varNode.getDataType()));
					result = result == null ? falseNode: Nodes.or(result, falseNode);
					break;
				case ANY_EDGE:
					break;
				default:
					throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, event.getType());
			}
		}
		return result;
	}
}
