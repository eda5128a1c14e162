// Stand-in for the storage server's WebDAV answer: status, headers and body, sent on the context's response.
package com.bridelin.webdav.api;

import com.bridelin.security.api.HTTPContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class WebdavStatus
{
  private final int _status;
  private final Map<String, String> _headers = new LinkedHashMap<String, String>();
  private final byte[] _body;

  WebdavStatus(int status, byte[] body)
  {
    _status = status;
    _body = body;
  }

  WebdavStatus header(String name, String value)
  {
    _headers.put(name, value);
    return this;
  }

  public int getStatus() { return _status; }

  public void send(HTTPContext ctx) throws IOException
  {
    HttpServletResponse res = ctx.getHttpServletResponse();
    res.setStatus(_status);
    for (Map.Entry<String, String> h : _headers.entrySet())
    {
      res.setHeader(h.getKey(), h.getValue());
    }
    for (String name : ctx.getHeaders().stringPropertyNames())
    {
      res.setHeader(name, ctx.getHeaders().getProperty(name));
    }
    if (_body != null)
    {
      res.setContentLength(_body.length);
      OutputStream os = res.getOutputStream();
      os.write(_body);
      os.flush();
    }
  }
}
