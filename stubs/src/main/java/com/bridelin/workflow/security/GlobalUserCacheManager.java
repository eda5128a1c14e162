// Stand-in for the storage server's user cache: forgets a user's cached principal.
package com.bridelin.workflow.security;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrincipalManager;

public class GlobalUserCacheManager
{
  public static void flushCacheForUser(String principalId)
  {
    try
    {
      PrincipalManager.cleanupUser(principalId, false);
    }
    catch (BridelinException e)
    {
      // nothing cached
    }
  }
}
