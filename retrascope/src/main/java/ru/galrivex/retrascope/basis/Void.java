package ru.galrivex.retrascope.basis;

/**
 * Marker output of the engines whose effect is a side effect (such as drawing).
 */
public class Void extends Entity {
	/**
	 * Carries nothing, so only its type matters (entities compare by type).
	 */
	public Void(final String typeId) {
		super(EntityType.get(typeId));
	}
}
