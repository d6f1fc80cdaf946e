package ru.galrivex.retrascope.model.basis;

/**
 * A state of a model. States of one class are told apart by their subclass fields, so equals and
 * hashCode here only compare the class.
 */
public abstract class State {

    public abstract String getId();

    @Override
    public int hashCode() {
        // Matches equals by class. A subclass that compares its own fields must override both.
        return getClass().getName().hashCode();
    }

    @Override
    public boolean equals(final Object object) {
        return object != null && getClass() == object.getClass();
    }
}
