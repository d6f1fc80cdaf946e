package ru.galrivex.retrascope.basis;

import org.apache.commons.cli.Option;

/**
 * A command-line option of the tool or of an engine: a flag, a free value or a value from a list.
 */
public class Parameter {
	private final Option option;
	private final String[] values;

	public Parameter(final String longName, final boolean hasArgument, final String description) {
		// No short name is set, and Arguments looks options up by long name.
		this.option = Option.builder().longOpt(longName).hasArg(hasArgument).desc(description).build();
		// Null marks a parameter without a list of values, which usesPredefinedValues tests.
		this.values = null;
	}

	public Parameter(final String longName, final String[] values, final String description) {
		// The allowed values are only appended to the help text, e.g. "mode (a, b)". The parser
		// itself does not limit the value to them.
		this.option = Option.builder().longOpt(longName).hasArg()
				.desc(String.format("%s (%s)", description, String.join(", ", values))).build();
		this.values = values;
	}

	public Option getOption() {
		return option;
	}

	public String getLongName() {
		return option.getLongOpt();
	}

	public String getDescription() {
		return option.getDescription();
	}

	public boolean hasArgument() {
		return option.hasArg();
	}

	public boolean usesPredefinedValues() {
		return values != null;
	}

	public String[] getValues() {
		return values;
	}
}
