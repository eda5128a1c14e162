// Stand-in for the storage server's principal: a user or group that rights are granted to.
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

public interface Principal
{
  String getPrincipalID() throws BridelinException;

  String getID();

  String getDisplayName() throws BridelinException;

  String getPrincipalImplName() throws BridelinException;

  String getPrincipalURL(BridelinServletContext p_context) throws BridelinException;
}
