// Stand-in for the storage server's servlet helpers: dates, URL encoding and the common host.
package com.bridelin.util.api;

import com.bridelin.security.api.BridelinServletContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil
{
  public static Date getGMT()
  {
    return new Date();
  }

  public static int getRandom()
  {
    return new SecureRandom().nextInt(Integer.MAX_VALUE);
  }

  public static String formatDateToISO8601(Date date)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(date);
  }

  /** Scheme, host and port of the request ("" without one). */
  public static String getCommonHost(HttpServletRequest req, BridelinServletContext ctx)
  {
    HttpServletRequest r = req != null ? req : (ctx == null ? null : ctx.getHttpServletRequest());
    if (r == null)
    {
      return "";
    }
    return r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort();
  }

  /** Percent-encodes each path segment, keeping the slashes. */
  public static String string2HttpSafe(String s)
  {
    if (s == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    String[] parts = s.split("/", -1);
    for (int i = 0; i < parts.length; i++)
    {
      if (i > 0)
      {
        sb.append('/');
      }
      try
      {
        sb.append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
      }
      catch (UnsupportedEncodingException e)
      {
        sb.append(parts[i]);
      }
    }
    return sb.toString();
  }

  public static String httpURISafe2String(String s)
  {
    if (s == null)
    {
      return null;
    }
    try
    {
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }
    catch (UnsupportedEncodingException | IllegalArgumentException e)
    {
      return s;
    }
  }
}
