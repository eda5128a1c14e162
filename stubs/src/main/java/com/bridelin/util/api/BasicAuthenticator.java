// Stand-in for the storage server's basic authenticator: reads the user name and password of an HTTP Basic header.
package com.bridelin.util.api;

import com.bridelin.common.api.BridelinException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class BasicAuthenticator
{
  public UserAuthInfo getAuthInfo(HttpServletRequest req) throws BridelinException
  {
    String header = req == null ? null : req.getHeader("Authorization");
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
    {
      return null;
    }
    String decoded;
    try
    {
      decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
    int colon = decoded.indexOf(':');
    return colon < 0 ? new UserAuthInfo(decoded, "") : new UserAuthInfo(decoded.substring(0, colon), decoded.substring(colon + 1));
  }
}
