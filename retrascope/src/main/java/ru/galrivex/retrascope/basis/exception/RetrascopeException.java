/*
 * Unchecked exception of the tool, built from a plain message, a cause, a format string with
 * arguments, or a LogMessage kind with its details.
 */
package ru.galrivex.retrascope.basis.exception;

import ru.galrivex.retrascope.util.LogMessage;

/**
 * The tool's unchecked exception.
 */
public class RetrascopeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RetrascopeException(final String message) {
		super(message);
	}

	public RetrascopeException(final Throwable cause) {
		super(cause);
	}

	public RetrascopeException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * A call with only a format string picks the one-argument constructor, so its text is used as
	 * is, not formatted.
	 */
	public RetrascopeException(final String format, final Object... args) {
		super(String.format(format, args));
	}

	public RetrascopeException(final LogMessage kind, final Object... details) {
		super(LogMessage.makeMessage(kind, details));
	}

	public static RetrascopeException exception(final LogMessage kind, final Object... details) {
		return new RetrascopeException(kind, details);
	}
}
