package blackboard.cms.bridelin.impl;

import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.GroupBase;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.api.ServletUtil;

public abstract class BaseGroup extends GroupBase
{
  public Principal[] getMembers() throws BridelinException
  {
    // Do not return any members.
    return null;
  }

  public String getTranslatedDisplayName(String p_strLanguage) throws BridelinException
  {
    // No translation; the display name is returned as is
    return getDisplayName();
  }

  public String getPrincipalID() throws PlugInException
  {
    // Default principal ID is the prefix plus getID(). Both course group classes override this
    // with a colon-separated format that can be parsed back.
    return getPrincipalPrefix() + getID();
  }

  public abstract String getID();

   /**
   * Return the principal implementation class name for this group and members of this group
   *
   * @return String
   */
  public String getPrincipalImplName() throws BridelinException
  {
    String l_return = super.getPrincipalImplName();
    if (l_return == null)
      l_return = BlackboardPrincipalMgr.class.getName();
    return l_return;
  }

  public String getPrincipalURL(BridelinServletContext p_context) throws BridelinException
  {
    ContextConfigData l_config = p_context.getContextConfigData();
    WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
    // Only the path, which includes the principal ID, goes through string2HttpSafe. The host is
    // prepended exactly as returned.
    String l_url = ServletUtil.getCommonHost(null, p_context) + ServletUtil.string2HttpSafe(l_app.getPrincipalServletOutPrefix() + "/bb/" + BlackboardPrincipalMgr.getGroupsURLSegment() + "/" + getPrincipalID());
    return l_url;
  }

  protected abstract String getPrincipalPrefix();
  public abstract String getIdentifier();
  /** Meant to be human friendly, not necessarily an actual identifier */
  public abstract String getDisplayTitle();
}
