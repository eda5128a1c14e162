// Stand-in for the storage server's servlet context: a context made for one HTTP request.
package com.bridelin.security.api;

import com.bridelin.storageServer.api.webApplication.ContextConfigData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface BridelinServletContext extends Context
{
  HttpServletRequest getHttpServletRequest();

  HttpServletResponse getHttpServletResponse();

  ContextConfigData getContextConfigData();
}
