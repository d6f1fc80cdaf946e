/*
 * Inlines a subprogram call as plain statements. If the called body doesn't call itself, each
 * local declaration is redeclared in the top-level module under a name prefixed by the call's
 * program name. The body is then visited by the shared structure visitor, and the visitor's
 * statements are rebound to the prefixed variables before being collected.
 */
package ru.galrivex.retrascope.parser.vhdl;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zamia.instgraph.IGContainer;
import org.zamia.instgraph.IGOperationInvokeSubprogram;
import org.zamia.instgraph.IGSequenceOfStatements;
import org.zamia.instgraph.IGSubProgram;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.DecStatement;
import ru.galrivex.retrascope.model.basis.Declaration;
import ru.galrivex.retrascope.model.basis.Statement;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogMessage;

final class IgSubprogramBuilder {
	private final IgStructureVisitor structureVisitor;
	/**
	 * Collects statements from every build call on this instance and is never cleared, so build
	 * returns everything gathered so far.
	 */
	private final List<Statement> statements =  new LinkedList<Statement>();
	
	IgSubprogramBuilder(IgStructureVisitor visitor) {
		structureVisitor = visitor;
	}
	
	Statement[] build(IGOperationInvokeSubprogram program, String programName) {
		// A recursive body is only logged, and nothing from it is added.
		if (IgUtils.recursiveProgram(program)) {
			Log.warn("%s recursive subprogram %s", LogMessage.CANT_PARSE, programName);
		} else {
			buildProgram(program.getSub(), programName);
			// Runs only after buildProgram has taken and rebound the visitor's statements.
			getStructureVisitor().clearMappings();
		}

		return statements.toArray(new Statement[0]);
	}
	
	private void buildProgram(IGSubProgram program, String programName) {
		// Keyed by the local's original name; if a name repeats, the last prefixed variable wins.
		final Map<String, Node> rebound = new LinkedHashMap<String, Node>();
		
		final IGContainer container = program.getContainer();

		final Map<NodeVariable, Declaration> declarations = getStructureVisitor().getDeclarations(container);

		// Subprogram locals are declared in the top-level module under names prefixed by the program name
		for (Map.Entry<NodeVariable, Declaration> decEntry : declarations.entrySet()) {
			final NodeVariable variable = decEntry.getKey();
			final String varName = variable.getName();
			final Declaration declaration = decEntry.getValue();

			final DecStatement module = getStructureVisitor().getTopLevelModule();

			// For program "inc" and local "tmp", the module variable is "inc.tmp".
			final String newName = String.format("%s.%s", programName, varName);
			final DataType newType = variable.getDataType();
			final NodeVariable newVar = new NodeVariable(newName, newType);

			rebound.put(varName, newVar);
			module.declareVariable(newVar, declaration);
		}
		
		final IGSequenceOfStatements programCode = program.getCode();
		getStructureVisitor().visit(programCode);
		
		
		final List<Statement> mappedStmts = getStructureVisitor().getStatements();
		
		for(Statement statement : mappedStmts) {
			// Each statement gets the original-name to prefixed-variable map before it is kept.
			statement.apply(rebound);
			statements.add(statement);
		}
	}
	
	private IgStructureVisitor getStructureVisitor() {
		return structureVisitor;
	}
}
