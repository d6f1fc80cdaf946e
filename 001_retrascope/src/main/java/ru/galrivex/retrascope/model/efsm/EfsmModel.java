package ru.galrivex.retrascope.model.efsm;

import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Model;

/**
 * A model of EFSM modules: the result of the GADD to EFSM transformation.
 */
public class EfsmModel extends Model {
  public static final EntityType TYPE = EntityType.get("efsm");

  public EfsmModel() {
    super(TYPE);
  }
}
