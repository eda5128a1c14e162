// Stand-in for the storage server's servlet context: a context for one HTTP request, its user found by the
// registered session manager.
package com.bridelin.security;

import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.SessionManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BridelinServletContextImpl extends ContextImpl implements BridelinServletContext
{
  private final HttpServletRequest _req;
  private final HttpServletResponse _res;
  private final ContextConfigData _config;

  public BridelinServletContextImpl(HttpServletRequest req, HttpServletResponse res, Properties props)
    throws StorageServerException, InvalidRequestException
  {
    this(req, res, props, "");
  }

  protected BridelinServletContextImpl(HttpServletRequest req, HttpServletResponse res, Properties props, String prefix)
    throws StorageServerException, InvalidRequestException
  {
    super(userOf(req), props);
    _req = req;
    _res = res;
    _config = new ContextConfigData(prefix);
  }

  private static UserBase userOf(HttpServletRequest req) throws StorageServerException, InvalidRequestException
  {
    if (req == null)
    {
      throw new InvalidRequestException("No request");
    }
    return SessionManagerBase.userForRequest(req);
  }

  @Override
  public HttpServletRequest getHttpServletRequest()
  {
    return _req;
  }

  @Override
  public HttpServletResponse getHttpServletResponse()
  {
    return _res;
  }

  @Override
  public ContextConfigData getContextConfigData()
  {
    return _config;
  }
}
