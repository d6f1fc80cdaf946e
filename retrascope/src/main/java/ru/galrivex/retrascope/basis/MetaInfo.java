/*
 * Stores meta information under the name of an enum constant, so constants of different enums with
 * the same name share one entry, and string lookups reach values stored by enum.
 */
package ru.galrivex.retrascope.basis;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the objects that carry meta information: a map from key names to values.
 */
public class MetaInfo {
	private final Map<String, Object> metaInfo = new HashMap<>();

	public boolean hasMetaInfo(final Enum<?> key) {
		return metaInfo.containsKey(key.name());
	}

	public void addMetaInfo(final Enum<?> key, final Object value) {
		metaInfo.put(key.name(), value);
	}

	public Object getMetaInfo(final String keyName) {
		return metaInfo.get(keyName);
	}

	public String getStringMetaInfo(final String keyName) {
		final Object value = metaInfo.get(keyName);
		// A missing key and a stored null value both give null.
		return value == null ? null : value.toString();
	}

	public String getStringMetaInfo(final Enum<?> key) {
		return getStringMetaInfo(key.name());
	}

	@Override
	public int hashCode() {
		return metaInfo.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		// Any two instances, subclasses included, are equal when their entries are equal.
		return obj instanceof MetaInfo && metaInfo.equals(((MetaInfo) obj).metaInfo);
	}
}
