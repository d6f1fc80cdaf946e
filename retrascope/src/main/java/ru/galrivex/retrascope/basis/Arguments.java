package ru.galrivex.retrascope.basis;

import java.util.List;

import org.apache.commons.cli.CommandLine;

/**
 * The command line of a run: its raw tokens and their parse against the known options.
 */
public class Arguments extends Entity {
	public static final EntityType TYPE = EntityType.get("arguments");

	private final String[] commandLine;
	private final CommandLine parsed;

	public Arguments(final String[] commandLine, final CommandLine parsed) {
		super(TYPE);
		this.commandLine = commandLine;
		this.parsed = parsed;
	}

	public String[] getCommandLine() {
		return commandLine;
	}

	public boolean contains(final Parameter parameter) {
		// Options are built with a long name only (see Parameter), so the long name is the key for
		// every lookup here.
		return parsed.hasOption(parameter.getLongName());
	}

	public String getValue(final Parameter parameter) {
		// Commons CLI returns null when the option was not given.
		return parsed.getOptionValue(parameter.getLongName());
	}

	public String getValue(final Parameter parameter, final String defaultValue) {
		return parsed.getOptionValue(parameter.getLongName(), defaultValue);
	}

	/**
	 * @return the positional arguments (the input files).
	 */
	public List<String> getFiles() {
		// The tokens the parser did not take as options or option values, in command-line order.
		return parsed.getArgList();
	}

	@Override
	public String toString() {
		return String.join(" ", commandLine);
	}
}
