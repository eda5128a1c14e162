// Stand-in for the storage server's admin helpers: administrator contexts, parameter loading, shutdown.
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;

import java.util.Properties;

public class AdminUtil
{
  public static final String ADMIN_PRINCIPAL_ID = "ADMINISTRATOR@PUBLIC";

  private static final UserBase ADMIN = new UserBase(ADMIN_PRINCIPAL_ID, "administrator", null)
  {
    @Override
    public String getPrincipalURL(BridelinServletContext p_context)
    {
      return null;
    }
  };

  /** A context with the administrator security manager, which skips all checks. */
  public static Context getContextForAdmin(String purpose) throws BridelinException
  {
    Properties props = new Properties();
    props.setProperty("purpose", purpose == null ? "" : purpose);
    Context ctx = new ContextImpl(ADMIN, props);
    ctx.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
    return ctx;
  }

  public static void loadParameters(String fileName)
  {
    // parameters are held in memory with their defaults
  }

  public static void shutdownServer(Context ctx)
  {
    // nothing runs in the background
  }
}
