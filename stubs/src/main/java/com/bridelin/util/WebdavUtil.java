// Stand-in for the storage server's WebDAV helpers: HTTP dates.
package com.bridelin.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WebdavUtil
{
  public static String formatHTTPDate(Date date)
  {
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(date);
  }
}
