package ru.galrivex.retrascope.parser.vhdl;

import org.apache.commons.lang3.StringUtils;
import org.zamia.instgraph.IGItem;
import org.zamia.instgraph.IGMapping;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationIndex;
import org.zamia.instgraph.IGOperationInvokeSubprogram;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGOperationRecordField;
import org.zamia.instgraph.IGSequenceOfStatements;
import org.zamia.instgraph.IGSequentialStatement;
import org.zamia.instgraph.IGSubProgram;

import ru.galrivex.retrascope.basis.exception.RetrascopeException;
import ru.galrivex.retrascope.util.LogMessage;

final class IgUtils {

	private IgUtils() {
	}

	/**
	 * An object reference is named by its object id; any other operation is named by its own id.
	 */
	private static String getBindFormalName(IGOperation formal) {
		return formal instanceof IGOperationObject
				? ((IGOperationObject) formal).getObject().getId() : formal.getId();
	}

	static boolean isConstant(IGObject igObject) {
		IGObject.IGObjectCat category = igObject.getCat();

		return category.equals(IGObject.IGObjectCat.CONSTANT);
	}

	/**
	 * @return the object name prefixed with the path prefix, separated by an underscore.
	 */
	public static String getName(IgStructureVisitor visitor, IGObject igObj) {
		final String igId = igObj.getId();

		// Names of mapped VHDL objects (virtual wires actually)
		// should not be supplemented by path prefixes
		if (visitor.hasMapped(igObj)) {
			return igObj.getId();
		}

		// We take the path prefix
		final String pathPrefix = visitor.hasNamePrefix(igObj)
				? visitor.getNamePrefix(igObj) : visitor.getPathPrefix();

		final boolean emptyPrefix = empty(pathPrefix);

		// The first prefix seen for an object is remembered and reused in later frames, so later
		// changes of the path prefix do not rename it.
		if (!emptyPrefix && !visitor.hasNamePrefix(igObj)) {
			// It is considered that the path to objects
			// in different frames is described by the same prefix
			visitor.storeNamePrefix(igObj, pathPrefix);
		}

		// With prefix "top_u1" and id "clk" the result is "top_u1_clk"; a null or empty prefix
		// leaves the id as it is.
		return emptyPrefix ? igId : String.format("%s_%s", pathPrefix, igId);
	}

	public static String getName(IGOperationInvokeSubprogram program) {
		final String subProgramName = program.getSub().getId();
		return getNonQuotedString(subProgramName);
	}

	private static String getNonQuotedString(String opName) {
		// Takes the text between the first and the last double quote, so an operator symbol name
		// like "+" with its quotes yields +. A single quote character gives an empty string,
		// because both indexes are the same.
		final int dqIndex = opName.indexOf('\"');
		if (dqIndex < 0) return opName; // there are no quotes in the string at all

		return opName.substring(dqIndex + 1, opName.lastIndexOf('\"'));
	}

	/**
	 * Builds a key from the callee name and the formal names in mapping order, e.g. "f" with
	 * formals a and b gives "f_a_b". With no mappings the key ends in a bare underscore, as in
	 * "f_".
	 */
	static String getTag(IGOperationInvokeSubprogram program) {
		final String name = getName(program);

		final int mapNum = program.getNumMappings();

		final String[] argNames = new String[mapNum];
		for (int i = 0; i < mapNum; i++) {
			final IGMapping mapping = program.getMapping(i);
			argNames[i] = IgUtils.getBindFormalName(mapping.getFormal());
		}

		return String.format("%s_%s", name, StringUtils.join(argNames, "_"));
	}

	static boolean recursiveProgram(IGOperationInvokeSubprogram program) {
		final IGSubProgram subProgram = program.getSub();
		final String programId = subProgram.getId();
		final IGSequenceOfStatements code = subProgram.getCode();

		// A subprogram with no code, such as a declaration only, counts as non-recursive.
		return code != null && hasRecursion(programId, code);
	}

	private static boolean hasRecursion(String programId, IGSequenceOfStatements code) {
		// Only direct calls are found: a call nested deeper inside an expression, or a call
		// through another subprogram (mutual recursion), is not detected.
		for (int i = 0; i < code.getNumStatements(); i++) {
			final IGSequentialStatement stmt = code.getStatement(i);

			// Nested statement blocks are searched depth-first, and the first match ends the whole
			// search.
			if (stmt instanceof IGSequenceOfStatements) {
				if (hasRecursion(programId,
						(IGSequenceOfStatements) stmt)) return true;
			}

			if (stmt.getNumChildren() > 0) {
				for (int j = 0; j < stmt.getNumChildren(); j++) {
					final IGItem child = stmt.getChild(j);

					if (child instanceof IGOperationInvokeSubprogram) {
						if (((IGOperationInvokeSubprogram) child).getSub()
								.getId().equals(programId)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	static boolean isVariable(IGObject igObject) {
		final IGObject.IGObjectCat cat = igObject.getCat();

		return cat.equals(IGObject.IGObjectCat.SIGNAL) || cat.equals(IGObject.IGObjectCat.VARIABLE);
	}

	private static boolean empty(String text) {
		return text == null || text.isEmpty();
	}

	public static String getRecordName(IGOperationRecordField field) {
		// Records are defined as sequences of fields in the IG
		// e.g. arrays in records are presented through an index,
		// which, in turn is formed as a name of a base value
		// and an index itself
		final IGOperation operand0 = field.getOperand(0);
		// An indexed record field is named from its base object and its index object, e.g.
		// "arr_i". Both must be plain object references, or the method throws.
		if (operand0 instanceof IGOperationIndex) {
			// TODO: Do not spot the parse errors, do we want some diagnostics here?
			// check if the operand is an IGOperation object
			final IGOperation subOp = ((IGOperationIndex) operand0).getOperand();
			if (!(subOp instanceof IGOperationObject)) {
				// TODO: An exception is a little bit harsh, substitute with logging for now...
				throw RetrascopeException.exception(LogMessage.UNSUPPORTED_TYPE, operand0.getClass());
			}

			// check if the index is described by an IGOperation object
			IGOperation index = ((IGOperationIndex) operand0).getIndex();

			if (!(index instanceof IGOperationObject)) {
				// TODO: An exception is a little bit harsh, substitute with logging for now...
				throw RetrascopeException.exception(LogMessage.UNSUPPORTED_TYPE, operand0.getClass());
			}

			final String subOpName = IgUtils.getObjId((IGOperationObject) subOp);
			final String indexName = getObjId((IGOperationObject) index);

			return String.format("%s_%s", subOpName, indexName);
		}

		if (operand0 instanceof IGOperationObject) {
			// Do not spot the parse errors, do we want some diagnostics here?
			return getObjId((IGOperationObject) operand0);
		}

		// Only indexed or plain object operands are supported.
		throw RetrascopeException.exception(
				LogMessage.UNSUPPORTED_TYPE, operand0.getClass());
	}

	private static String getObjId(IGOperationObject igOperationObject) {
		return igOperationObject.getObject().getId();
	}
}
