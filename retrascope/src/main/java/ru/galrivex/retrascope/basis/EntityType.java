/*
 * Interns entity types: get returns one shared instance per identifier, so Entity.equals can
 * compare types by reference, and types sort by their identifier strings.
 */
package ru.galrivex.retrascope.basis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type of the entities that engines exchange; one canonical instance per identifier.
 */
public final class EntityType implements Comparable<EntityType> {
	private static final Map<String, EntityType> TYPES = new ConcurrentHashMap<>();

	private final String id;

	private EntityType(final String id) {
		this.id = id;
	}

	/**
	 * computeIfAbsent makes threads asking for a new identifier at once agree on a single
	 * instance.
	 */
	public static EntityType get(final String id) {
		return TYPES.computeIfAbsent(id, EntityType::new);
	}

	public String getId() {
		return id;
	}

	@Override
	public int compareTo(final EntityType other) {
		return id.compareTo(other.id);
	}

	@Override
	public String toString() {
		return id;
	}
}
