package ru.galrivex.retrascope.basis;

/**
 * Keys of the meta information attached to model elements.
 */
public enum MetaInfoType {
	/** The original HDL type string of a port, e.g. "std_logic_vector(7 downto 0)". */
	HDL_TYPE_STR,
	/** The name of a process's phase variable. */
	PHASE_VAR_NAME,
	/** Marks a statement that the tool inserted. */
	TOOL_ADDED
}
