/*
 * A composite state built from a list of substates that is copied when the object is created. Its
 * id and its string are both the list's text, and equality and hashing add the ordered substate
 * list to the superclass's.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.Collection;

import ru.galrivex.retrascope.model.basis.State;

public class EfsmModuleState extends State {
  private final Collection<State> substates;

  public EfsmModuleState(final Collection<State> substates) {
    // The copy keeps the caller's iteration order, and that order counts in equals, so the same
    // substates in another order make a different state.
    this.substates = new ArrayList<>(substates);
  }

  @Override
  public String getId() {
    return toString();
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + substates.hashCode();
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }

    if (!super.equals(object)) {
      return false;
    }

    if (!(object instanceof EfsmModuleState)) {
      return false;
    }

    final EfsmModuleState other = (EfsmModuleState) object;
    return substates.equals(other.substates);
  }

  @Override
  public String toString() {
    return substates.toString();
  }
}
