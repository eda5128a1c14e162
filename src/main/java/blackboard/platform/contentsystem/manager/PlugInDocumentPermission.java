package blackboard.platform.contentsystem.manager;

import java.security.BasicPermission;

/**
 * Permission to use the private files of one plug-in, named "&lt;vendor id&gt;.&lt;handle&gt;".
 */
public class PlugInDocumentPermission extends BasicPermission
{
  private static final long serialVersionUID = 1L;

  public PlugInDocumentPermission(String vendorId, String handle)
  {
    super(vendorId + "." + handle);
  }
}
