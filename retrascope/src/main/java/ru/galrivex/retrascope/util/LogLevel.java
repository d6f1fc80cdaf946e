package ru.galrivex.retrascope.util;

import java.util.logging.Level;

/**
 * Log levels of the tool: the standard ones and DEBUG.
 */
public class LogLevel extends Level {
	private static final long serialVersionUID = 1L;

	/**
	 * Shares FINE's integer value, so it is filtered exactly like FINE. Only the printed name
	 * differs.
	 */
	public static final Level DEBUG = new LogLevel("DEBUG", Level.FINE.intValue());

	/**
	 * Protected, matching Level's own constructor.
	 */
	protected LogLevel(final String name, final int value) {
		super(name, value);
	}
}
