/*
 * Keeps an engine's parameters in the order added and builds a commons-cli Options set from them.
 */
package ru.galrivex.retrascope.basis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.Options;

/**
 * The parameters an engine accepts.
 */
public class Parameters {
	private final List<Parameter> parameters = new ArrayList<>();

	public void add(final Parameter parameter) {
		parameters.add(parameter);
	}

	public Collection<Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Builds a new Options on each call, so parameters added since the last call appear in the
	 * next one.
	 */
	public Options getOptions() {
		final Options options = new Options();
		for (final Parameter parameter : parameters) {
			options.addOption(parameter.getOption());
		}
		return options;
	}
}
