// Stand-in for the storage server's HTTP context: a servlet context for one WebDAV request with its headers.
package com.bridelin.security;

import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the request headers and servlet prefix and gives the base context new empty properties;
 * null headers become an empty set.
 */
public class HTTPContextImpl extends BridelinServletContextImpl implements HTTPContext
{
  private final Properties _headers;
  private final String _servletPrefix;

  public HTTPContextImpl(HttpServletRequest req, HttpServletResponse res, Properties headers, String servletPrefix,
                         String outPrefix) throws StorageServerException, InvalidRequestException
  {
    super(req, res, new Properties(), outPrefix);
    _headers = headers == null ? new Properties() : headers;
    _servletPrefix = servletPrefix;
  }

  @Override
  public Properties getHeaders()
  {
    return _headers;
  }

  @Override
  public String getServletPrefix()
  {
    return _servletPrefix;
  }
}
