// Stand-in for the storage server's context factory: contexts for a user or for an HTTP request.
package com.bridelin.security.api;

import com.bridelin.security.ContextImpl;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each call builds a new ContextImpl or HTTPContextImpl from its arguments.
 */
public class ContextFactory
{
  public static Context create(UserBase user, Properties props)
  {
    return new ContextImpl(user, props);
  }

  public static HTTPContext create(HttpServletRequest req, HttpServletResponse res, Properties headers,
                                   String servletPrefix, String outPrefix)
    throws StorageServerException, InvalidRequestException
  {
    return new HTTPContextImpl(req, res, headers, servletPrefix, outPrefix);
  }
}
