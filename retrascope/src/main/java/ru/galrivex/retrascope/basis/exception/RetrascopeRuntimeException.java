package ru.galrivex.retrascope.basis.exception;

import ru.galrivex.retrascope.util.LogMessage;

/**
 * The form of the tool's exception that the model classes raise.
 */
public class RetrascopeRuntimeException extends RetrascopeException {
	private static final long serialVersionUID = 1L;

	/**
	 * A subclass of RetrascopeException, so handlers of that type also catch this one.
	 */
	public RetrascopeRuntimeException(final LogMessage kind, final Object... details) {
		super(kind, details);
	}

	/**
	 * Factory form for "throw makeException(...)".
	 */
	public static RetrascopeRuntimeException makeException(final LogMessage kind, final Object... details) {
		return new RetrascopeRuntimeException(kind, details);
	}
}
