package ru.galrivex.retrascope.engine.hldd.printer.smv.basis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SMV model checking methods supported by the engine.
 */

public enum ModelCheckingMethod {
	LTL_BMC("ltl-bmc"),
	LTL_MSAT("ltl-msat"),
	PSL_BMC("psl-bmc"),
	CTL_BDD("ctl-bdd"),
	PSL_BDD("psl-bdd");
	
	/**
	 * String value to enumeration value.
	 */
	private static final Map<String, ModelCheckingMethod> VALUE_MAP = new LinkedHashMap<>();
	
	static {
		// This maps each option string to its constant, so getEnumValue is a single hash lookup.
		for (ModelCheckingMethod method : ModelCheckingMethod.values()) {
			VALUE_MAP.put(method.getStringValue(), method);
		}
	}
	
	/**
	 * String value of option.
	 */
	
	private String value;
	
	/**
	 * Constructs an SMV model checking method with the specified value.
	 * 
	 * @param string string value of option
	 */
	
	private ModelCheckingMethod(final String string) {
		value = string;
	}
	
	/**
	 * @return string value of option.
	 */
	
	public String getStringValue() {
		return value;
	}
	
	/**
	 * @param string string option value
	 * @return enumeration value.
	 */
	
	public static ModelCheckingMethod getEnumValue(final String string) {
		// Returns null when the string matches no method, and the lookup is case-sensitive.
		return VALUE_MAP.get(string);
	}
	
	/**
	 * @return string values of all methods.
	 */
	
	public static String[] getStringValues() {
		// The order is the order in which the constants are declared, so ltl-bmc comes first.
		return VALUE_MAP.keySet().toArray(new String[VALUE_MAP.size()]);
	}
}
