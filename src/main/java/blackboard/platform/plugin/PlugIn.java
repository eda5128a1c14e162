package blackboard.platform.plugin;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * An installed plug-in, known by its vendor id and handle; its content-system folder is
 * "&lt;plug-ins folder&gt;/&lt;vendor id&gt;-&lt;handle&gt;".
 */
public class PlugIn extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(PlugIn.class);

  private String _vendorId;
  private String _handle;

  public String getVendorId()
  {
    return _vendorId;
  }

  public void setVendorId(String vendorId)
  {
    _vendorId = vendorId;
  }

  public String getHandle()
  {
    return _handle;
  }

  public void setHandle(String handle)
  {
    _handle = handle;
  }
}
