// Stand-in for the storage server's WebDAV request: the entry path a request names, below the servlet prefix.
package com.bridelin.webdav.api;

import javax.servlet.http.HttpServletRequest;

public class WebdavRequest
{
  private final HttpServletRequest _req;
  private final String _path;

  WebdavRequest(HttpServletRequest req, String path)
  {
    _req = req;
    _path = path;
  }

  public HttpServletRequest getRequest() { return _req; }
  public String getPath() { return _path; }
}
