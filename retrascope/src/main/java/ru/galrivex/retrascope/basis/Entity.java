package ru.galrivex.retrascope.basis;

/**
 * A typed result that engines exchange, keyed by its entity type.
 */
public abstract class Entity {
	private final EntityType type;

	protected Entity(final EntityType type) {
		this.type = type;
	}

	public EntityType getType() {
		return type;
	}

	/**
	 * Merges another result of the same type into this one.
	 *
	 * @param other the result to merge.
	 */
	public void add(final Entity other) {
		// By default an entity cannot be merged. Subclasses that can merge override this.
		throw new UnsupportedOperationException("Entities of type " + type + " cannot be merged");
	}

	@Override
	public int hashCode() {
		return type.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality and hash depend on the type alone, so two entities of one type are equal
		// whatever they hold. Comparing with == is enough because EntityType is canonical.
		return obj instanceof Entity && ((Entity) obj).type == type;
	}
}
