/*
 * Each constant holds a message prefix. makeMessage, and its alias msg, append the details to that
 * prefix, separated by single spaces.
 */
package ru.galrivex.retrascope.util;

/**
 * Kinds of the tool's messages; each carries the text that begins the message.
 */
public enum LogMessage {
	CANT_CREATE_FILE("Can't create file: "),
	CANT_FIND("Can't find: "),
	CANT_PARSE("Can't parse: "),
	UNEXPECTED("Unexpected: "),
	UNSUPPORTED_TYPE("Unsupported type: "),
	WRONG_ARG("Wrong argument: "),
	WRONG_TYPE("Wrong type: ");

	private final String text;

	LogMessage(final String text) {
		this.text = text;
	}

	public static String makeMessage(final LogMessage kind, final Object... details) {
		final StringBuilder builder = new StringBuilder(kind.text);
		for (int i = 0; i < details.length; i++) {
			// No space goes before the first detail, since each prefix already ends with one:
			// CANT_FIND with details a and b gives "Can't find: a b".
			builder.append(i == 0 ? "" : " ").append(details[i]);
		}
		return builder.toString();
	}

	public static String msg(final LogMessage kind, final Object... details) {
		return makeMessage(kind, details);
	}

	@Override
	public String toString() {
		return text;
	}
}
