// Stand-in for the storage server's thread settings: the number of content parser threads.
package com.bridelin.bb.api.storageServer;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public class ThreadUtil
{
  private static volatile int _parsers = 1;

  public static void setNumberOfContentParsers(int count, Context ctx) throws BridelinException
  {
    _parsers = Math.max(1, count);
  }

  public static int getNumberOfContentParsers()
  {
    return _parsers;
  }
}
