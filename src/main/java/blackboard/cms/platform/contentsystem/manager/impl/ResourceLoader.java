/*
 * Shared base for content-system loaders: it wraps a Resource in a dynamic proxy that implements
 * only the requested interface and sends each call through a DataHandler, with or without a
 * security manager. It maps storage entries to file or folder resources and checks whether a path
 * exists through an admin-context document lookup.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.platform.contentsystem.data.ContentSystemFile;
import blackboard.cms.platform.contentsystem.data.ContentSystemFolder;
import blackboard.cms.platform.contentsystem.data.DataHandler;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;

import java.lang.reflect.Proxy;

public abstract class ResourceLoader
{

  @SuppressWarnings("unchecked")
  protected <T extends Resource> T getProxyInstance(Class<T> interf, T obj)
  {
    // The proxy uses the wrapped object's class loader and implements only interf, so callers can
    // cast it to that interface and no other.
    return (T) Proxy.newProxyInstance(obj.getClass().getClassLoader(), new Class[] { interf }, new DataHandler(obj));
  }

  @SuppressWarnings("unchecked")
  protected <T extends Resource> T getProxyInstance(Class<T> interf, T obj, FileSystemSecurityManager6 secMgr)
  {
    return (T) Proxy.newProxyInstance(obj.getClass().getClassLoader(), new Class[] { interf }, new DataHandler(obj,
        secMgr));
  }

  protected Resource getResourceInstance(FileSystemEntry fse)
  {
    Resource retVal;
    // Every entry that is not a FileSystemFile, including null, takes the folder branch.
    if (fse instanceof FileSystemFile)
    {
      retVal = new ContentSystemFile(fse);
    }
    else
    {
      retVal = new ContentSystemFolder(fse);
    }
    return retVal;
  }

  public boolean resourceExists(String resourcePath)
  {
    // A path counts as existing exactly when the admin-context lookup returns a non-null document.
    return null != ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
        .getDocumentWithAdminContext(resourcePath);
  }

}
