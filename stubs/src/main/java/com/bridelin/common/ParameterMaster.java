// Stand-in for the storage server's parameter master list: named parameters that read their value from Parameters.
package com.bridelin.common;

import com.bridelin.storageServer.api.Parameters;

public class ParameterMaster
{
  /** Most entries one transaction may change (parameter id {@link Parameters#TRANSACTION_CHANGED_ENTRY_LIMIT}). */
  public static final ParameterMaster TRANSACTION_CHANGED_ENTRY_LIMIT = new ParameterMaster(Parameters.TRANSACTION_CHANGED_ENTRY_LIMIT);

  private final int _id;

  private ParameterMaster(int id)
  {
    _id = id;
  }

  public int getID()
  {
    return _id;
  }

  /** The parameter's current global value as a number. */
  public int getIntValue()
  {
    return Integer.parseInt(Parameters.getGlobalParameter(_id).getValue());
  }
}
