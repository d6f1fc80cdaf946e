/*
 * Static helpers that turn Zamia instantiation-graph items into names and simple facts. They build
 * object names with a path prefix remembered per object, subprogram names stripped of quotes, call
 * tags from formal names and record names, and they test object categories. The recursion check
 * walks statement sequences and every item below each statement, matching calls by subprogram id.
 */
package ru.galrivex.retrascope.parser.vhdl;

import org.apache.commons.lang3.StringUtils;
import org.zamia.instgraph.IGItem;
import org.zamia.instgraph.IGMapping;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGObject.IGObjectCat;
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
	private IgUtils() {}
	
	/**
	 * An object formal is named by its object's id; any other operation is named by its own id.
	 */
	private static String getBindFormalName(final IGOperation formal) {
		if (formal instanceof IGOperationObject) {
			return ((IGOperationObject) formal).getObject().getId();
		}
		
		return formal.getId();
	}
	
	static boolean isConstant(final IGObject igObject) {
		final IGObjectCat category = igObject.getCat();
		return category.equals(IGObjectCat.CONSTANT);
	}
	
    /**
     * Mapped objects keep their bare id. Otherwise the object's stored prefix wins over the
     * visitor's current path prefix, and the first non-empty prefix used is stored, so later calls
     * keep it even after the path changes. With prefix "top_u1" and id "clk" the result is
     * "top_u1_clk"; with a null or empty prefix it is "clk".
     */
    public static String getName(final IgStructureVisitor visitor, final IGObject igObj) {
        String igId = igObj.getId();

        if (visitor.hasMapped(igObj)) {
            return igObj.getId();
        }
        
        final String pathPrefix = visitor.hasNamePrefix(igObj) ? visitor.getNamePrefix(igObj) : visitor.getPathPrefix();

        final boolean emptyPrefix = empty(pathPrefix);
        
        if (!emptyPrefix && !visitor.hasNamePrefix(igObj)) {
        	visitor.storeNamePrefix(igObj, pathPrefix);
        }
        
        return emptyPrefix ? igId : String.format("%s_%s", pathPrefix, igId);
    }
	
    public static String getName(final IGOperationInvokeSubprogram program) {
		final String subProgramName = program.getSub().getId();
		return getNonQuotedString(subProgramName);
    }
	
	private static String getNonQuotedString(final String opName) {
		int dqIndex = opName.indexOf('\"');
		
		// Keeps the text between the first and last double quote, so an id written with quotes
		// around "and" yields "and"; ids without quotes are returned unchanged.
		return dqIndex < 0 ? opName : opName.substring(dqIndex + 1, opName.lastIndexOf('\"'));
	}
	
	/**
	 * A call of "inc" with formals "a" and "b" gives "inc_a_b"; with no mappings the join is empty
	 * and the tag is "inc_".
	 */
	static String getTag(IGOperationInvokeSubprogram program) {
		final String name = getName(program);
		final int mapNum = program.getNumMappings();
		final String[] argNames = new String[mapNum];
		
		for (int i = 0; i < mapNum; i++) {
			IGMapping mapping = program.getMapping(i);
			
			argNames[i] = getBindFormalName(mapping.getFormal());
		}
		
		return String.format("%s_%s", name, StringUtils.join(argNames, "_"));
	}
	
	static boolean recursiveProgram(final IGOperationInvokeSubprogram program) {
		final IGSubProgram subProgram = program.getSub();
		final String programId = subProgram.getId();
		final IGSequenceOfStatements code = subProgram.getCode();
		
		
		// A subprogram whose code is null is never reported as recursive.
		return code != null && hasRecursion(programId, code);
	}
	
	/**
	 * Matches by id only against calls anywhere in a statement, in its expressions and nested
	 * statement sequences as well.
	 */
	private static boolean hasRecursion(final String programId, final IGSequenceOfStatements code) {
		for(int i = 0; i < code.getNumStatements(); i++) {
			final IGSequentialStatement stmt = code.getStatement(i);
			
			// A nested sequence is searched as a body of its own; if that finds no call, the
			// condition fails and the else branch still scans the statement's children.
			if (stmt instanceof IGSequenceOfStatements && hasRecursion(programId, (IGSequenceOfStatements) stmt)) {
				return true;
			} else if (stmt.getNumChildren() > 0) {
				for (int j = 0; j < stmt.getNumChildren(); j++) {
					final IGItem child = stmt.getChild(j);
					
					// Null children are skipped, and the first matching child ends the search.
					if (child != null && hasCall(programId, child)) { 
						return true; 
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Whether the item is, or has among its children at any depth, a call of the program.
	 */
	private static boolean hasCall(final String programId, final IGItem item) {
		// Compares ids only, so any call whose subprogram has the same id counts, at any depth of
		// children.
		if (item instanceof IGOperationInvokeSubprogram && ((IGOperationInvokeSubprogram) item).getSub().getId().equals(programId)) {
			return true;
		}
		for (int i = 0; i < item.getNumChildren(); i++) {
			final IGItem child = item.getChild(i);
			if (child != null && hasCall(programId, child)) {
				return true;
			}
		}
		return false;
	}
	
	static boolean isVariable(final IGObject igObject) {
		final IGObjectCat cat = igObject.getCat();
    	// Signals and variables count; constants and any other category do not.
    	return cat.equals(IGObjectCat.SIGNAL) || cat.equals(IGObjectCat.VARIABLE);
	}
	
	/**
	 * Returns whether string {@code str} is null or empty.
	 * 
	 * @param str
	 * 		a {@link String} to check
	 * 
	 * @return {@code true}, if string {@code str} is null or empty, false otherwise
	 */
	private static boolean empty(final String str) {
		return str == null || str.isEmpty();
	}
	
	public static String getRecordName(final IGOperationRecordField field) {
		// Operand 0 must be either an object indexed by an object, named "arr_i" for object "arr"
		// indexed by "i", or a plain object, named by its id. Anything else throws
		// RetrascopeException, and each such exception reports the class of operand 0, even when
		// the indexed part or the index is the unsupported one.
		final IGOperation firstOperand = field.getOperand(0);
		
		if (firstOperand instanceof IGOperationIndex) {
			final IGOperation subOp = ((IGOperationIndex) firstOperand).getOperand();
			if (!(subOp instanceof IGOperationObject)) {
				throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, firstOperand.getClass());
			}
			
			final IGOperation index = ((IGOperationIndex) firstOperand).getIndex();
			if (!(index instanceof IGOperationObject)) {
				throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, firstOperand.getClass());
			}
			
			final String subOpName = getObjId((IGOperationObject)subOp);
			final String indexName = getObjId((IGOperationObject)index);
			
			return String.format("%s_%s", subOpName, indexName);
		}
		
		if (firstOperand instanceof IGOperationObject) {
			return getObjId((IGOperationObject) firstOperand);
		}
		
		throw new RetrascopeException(LogMessage.UNSUPPORTED_TYPE, firstOperand.getClass());
	}
	
	private static String getObjId(final IGOperationObject igOperationObject) {
		return igOperationObject.getObject().getId();
	}
}
