// Stand-in for the host platform's content-system link status map: the latest copy outcome of each resource, by resource id.
package blackboard.admin.cxutil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CSResourceStatusMap
{
  private static final Map<String, CSResource> LINKS = new ConcurrentHashMap<>();

  /** Records the resources under their ids (a later record replaces an earlier one); a null list is ignored. */
  public static void registerLinks(List<CSResource> resources)
  {
    if (resources == null)
    {
      return;
    }
    for (CSResource resource : resources)
    {
      if (resource != null && resource.getId() != null)
      {
        LINKS.put(resource.getId(), resource);
      }
    }
  }

  /** The recorded resource of the id, or null. */
  public static CSResource getLink(String resourceId)
  {
    return resourceId == null ? null : LINKS.get(resourceId);
  }
}

