/*
 * At class load, sets up one named java.util.logging logger. Its own console handler prints each
 * record as "LEVEL: message". Parent handlers are turned off so only this handler prints, and the
 * level starts at INFO. The static methods format messages and send them to this logger.
 */
package ru.galrivex.retrascope.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The tool's log: a facade over java.util.logging, and the debug switch.
 */
public final class Log {
	private static final Logger LOGGER = Logger.getLogger("ru.galrivex.retrascope");

	static {
		final Handler handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		handler.setFormatter(new SimpleFormatter() {
			@Override
			public synchronized String format(final LogRecord record) {
				return String.format("%s: %s%n", record.getLevel().getName(), formatMessage(record));
			}
		});
		LOGGER.setUseParentHandlers(false);
		LOGGER.addHandler(handler);
		LOGGER.setLevel(Level.INFO);
	}

	private Log() {
	}

	public static void setDebug(final boolean enabled) {
		// DEBUG has the value of FINE, so debug mode also lets FINE records through; otherwise
		// only INFO and above pass.
		LOGGER.setLevel(enabled ? LogLevel.DEBUG : Level.INFO);
	}

	public static boolean isDebug() {
		return LOGGER.isLoggable(LogLevel.DEBUG);
	}

	public static Logger getLogger() {
		return LOGGER;
	}

	public static Logger getLogger(final Class<?> clazz) {
		// The tool's classes live under the tool logger's name, so they inherit its level and handler.
		return Logger.getLogger(clazz.getName());
	}

	private static String format(final String format, final Object... args) {
		// With no arguments the text is used as is, so a lone '%' in a plain message is not read
		// as a format.
		return args.length == 0 ? format : String.format(format, args);
	}

	public static void debug(final String format, final Object... args) {
		LOGGER.log(LogLevel.DEBUG, format(format, args));
	}

	public static void info(final String format, final Object... args) {
		LOGGER.log(Level.INFO, format(format, args));
	}

	public static void warn(final String format, final Object... args) {
		LOGGER.log(Level.WARNING, format(format, args));
	}

	public static void error(final String message) {
		LOGGER.log(Level.SEVERE, message);
	}
}
