/*
 * Merges runs of adjacent sibling basic blocks that share the same blocking flag into the first
 * block of the run. On entering a block, onBlockBegin keeps checking the parent's next child with
 * ofSameConcurrentKind. While that child matches, mergeNext appends the first successor's
 * assignments to the block and removes that successor from the parent.
 */
package ru.galrivex.retrascope.parser.basis.backend;

import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.model.basis.StatementUtils;
import ru.galrivex.retrascope.model.cfg.CfgBlockStatement;
import ru.galrivex.retrascope.model.cfg.CfgEmptyVisitor;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;

public final class CfgBlockSeqBackend extends CfgEmptyVisitor
{
	public static final String NAME = "block_seq";
	
	@Override
	public void onBlockBegin(CfgBlockStatement block) 
	{
		while (ofSameConcurrentKind(block))
		{
			mergeNext(block);
		}
	}

	private void mergeNext(CfgBlockStatement block) 
	{
		Statement parent = block.getParent();
		CfgBlockStatement next = 
				(CfgBlockStatement) StatementUtils.getSuccessors(block).iterator().next();
		block.addAssignments(next.getAssignments());
		parent.remove(next);
	}

	private boolean ofSameConcurrentKind(CfgBlockStatement block) 
	{
		Statement parent = block.getParent();
		int blockIndex = parent.indexOf(block);
		// The last child has no following sibling, so it ends the run.
		if (blockIndex < parent.getStatementNum() - 1)
		{
			Statement next = parent.getStatement(blockIndex + 1);
			return next.isType(CfgStatementType.BASIC_BLOCK) && 
					((CfgBlockStatement) next).blocking() == block.blocking();
		}
		return false;
	}
}
