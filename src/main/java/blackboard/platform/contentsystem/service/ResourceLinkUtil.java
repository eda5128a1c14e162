package blackboard.platform.contentsystem.service;

import blackboard.platform.contentsystem.data.CSResourceLink;

/**
 * Helpers for resource links.
 */
public class ResourceLinkUtil
{
  private ResourceLinkUtil()
  {
  }

  /**
   * @return the id of the linked resource with the linked version, if any: "45_1" or "45_1-3"
   */
  public static String getLinkXid(CSResourceLink link)
  {
    String id = ResourceUtil.getResourceIdFromPermanentId(link.getResourceId());
    if (link.getResourceVersion() > 0)
    {
      return id + "-" + link.getResourceVersion();
    }
    return id;
  }
}
