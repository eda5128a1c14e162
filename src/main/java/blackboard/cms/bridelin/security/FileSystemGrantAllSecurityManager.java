package blackboard.cms.bridelin.security;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;

/**
 * Bridelin Security-manager implementation: every entry is readable; a principal
 * matching the entry's accessing user is always allowed to read it.
 */
public class FileSystemGrantAllSecurityManager extends FileSystemStandardSecurityManager
{
  /**
   * Returns the single instance created when the class is initialized; every caller shares it.
   */
  public static synchronized FileSystemStandardSecurityManager getInstance()
  {
    return(m_singleton);
  }

  /**
   * Every file/folder is readable.
   */
  public boolean isEntryReadable(FileSystemEntry p_entry) throws BridelinException
  {
    // This overload ignores the entry entirely, so any entry passed here is reported readable.
    return(true);
  }

  /**
   * Readable if the principal is the entry's accessing user; otherwise the
   * standard check applies.
   */
  @Override
  public boolean isEntryReadable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
  {
    // The accessing user short-circuits to true; every other principal gets the inherited check.
    if(isContextUser(p_entry, p_principal)) { return(true); }
    return(super.isEntryReadable(p_entry, p_principal));
  }

  private boolean isContextUser(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
  {
    UserBase l_accessingUser = p_entry.getAccessingUser();

    // Only user principals can match, so group or other principal types fall through to the
    // standard check.
    if (p_principal instanceof UserBase &&
        PrincipalManager.doPrincipalsMatch(l_accessingUser.getPrincipalID(), p_principal.getPrincipalID()))
    {
      return true;
    }

    return false;
  }

  private static FileSystemGrantAllSecurityManager m_singleton = new FileSystemGrantAllSecurityManager();
}
