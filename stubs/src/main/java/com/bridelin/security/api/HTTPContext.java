// Stand-in for the storage server's HTTP context: a servlet context made for one WebDAV request, with its headers.
package com.bridelin.security.api;

import java.util.Properties;

public interface HTTPContext extends BridelinServletContext
{
  Properties getHeaders();

  String getServletPrefix();
}
