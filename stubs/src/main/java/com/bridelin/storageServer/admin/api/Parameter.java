// Stand-in for the storage server's parameter: one numbered setting and its value.
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public class Parameter
{
  private final int _id;
  private String _value;

  public Parameter(int id, String value)
  {
    _id = id;
    _value = value;
  }

  public int getID() { return _id; }

  public synchronized String getValue() { return _value; }

  public synchronized void setParameterValue(String value, Context ctx) throws BridelinException
  {
    _value = value;
  }
}
