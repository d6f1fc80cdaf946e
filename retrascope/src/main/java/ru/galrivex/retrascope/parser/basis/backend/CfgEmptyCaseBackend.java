/*
 * Simplifies switch statements in two steps. On entering a switch, the cases that have neither
 * child statements nor events are removed. If there are at least two of them, they are replaced by
 * one combined case appended at the end. On leaving any non-atomic statement, child switches whose
 * cases all lack events and statements are dropped from it. A switch with no cases at all counts
 * as all-empty.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import java.util.Collection;
import java.util.LinkedList;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.cfg.CfgAtomicStatement;
import ru.galrivex.retrascope.model.cfg.CfgCaseStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;
import ru.galrivex.retrascope.model.cfg.CfgSwitchStatement;

/*
 * Merges all cases that have no statements or events into a single case
 * and removes switch statements whose cases are all empty.
 */
public class CfgEmptyCaseBackend extends CfgEmptyVisitor
{
	public static final String NAME = "empty_case";

	@Override
	public void onSwitchBegin(CfgSwitchStatement switchNode) 
	{
		Collection<CfgCaseStatement> emptyCases;
		emptyCases = new LinkedList<CfgCaseStatement>();
		int switchStmtNum = switchNode.getStatementNum();
		for (int i = 0; i < switchStmtNum; i++)
		{
			CfgCaseStatement caseStatement = (CfgCaseStatement) switchNode.getStatement(i);
			if (!caseStatement.containStatements() && 
					!caseStatement.hasEvents())
				emptyCases.add(caseStatement);
		}
		// A single empty case is left where it is, because replacing it would only move it to the
		// end.
		if (emptyCases.size() > 1)
		{
			Collection<NodeValue> values = new LinkedList<NodeValue>();
			boolean isDefault = false;
			for (CfgCaseStatement emptyCase : emptyCases)
			{
				// The removal loop walks the separately collected list, not the switch's own
				// indices.
				switchNode.remove(emptyCase);
				values.addAll(emptyCase.getValues());	
				if (emptyCase.isDefault())
					isDefault = true;
			}
			CfgCaseStatement onlyCase;
			// Empty cases {1} and {2} become one case with values 1 and 2. If a default case is
			// among them, or no values were gathered, the combined case becomes a default.
			if (isDefault || values.isEmpty())
				onlyCase = new CfgCaseStatement(true);
			else
				onlyCase = new CfgCaseStatement(values);
			switchNode.add(onlyCase);
		}
	}

	@Override
	public void onStatementEnd(Statement stmt) 
	{
		// Atomic statements have no children to scan.
		if (stmt instanceof CfgAtomicStatement)
		{
			return;
		}
		Collection<Statement> emptyStmts = new LinkedList<Statement>();
		int childNum = stmt.getStatementNum();
		for (int i = 0; i < childNum; i++)
		{
			Statement child = stmt.getStatement(i);
			if (child.isType(CfgStatementType.SWITCH))
			{
				int grandChildNum = child.getStatementNum();
				boolean allEmpty = true;
				for (int j = 0; j < grandChildNum; j++)
				{
					CfgCaseStatement grandChild = 
							(CfgCaseStatement) child.getStatement(j);
					if (grandChild.hasEvents() ||	
								grandChild.getStatementNum() > 0)
					{
						allEmpty = false;
						break;
					}
				}
				if (allEmpty)
					emptyStmts.add(child);
			}
		}
		// Removal waits until the scan is over, so the indices used by the loop above stay valid.
		for (Statement empty : emptyStmts)
			stmt.remove(empty);
	}
}
