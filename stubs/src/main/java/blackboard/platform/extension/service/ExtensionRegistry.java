// Stand-in for the host platform's extension registry: the extensions of each extension point, created from the classes the registration file names ("extension.<point id>").
package blackboard.platform.extension.service;

import blackboard.platform.StandInHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtensionRegistry
{
  public static final String KEY_PREFIX = "extension.";

  private final Map<String, List<Object>> _extensions = new HashMap<String, List<Object>>();

  ExtensionRegistry()
  {
  }

  /** The point's extensions in registration order; one instance of each class, made on first use. */
  @SuppressWarnings("unchecked")
  public synchronized <T> Collection<T> getExtensions(String pointId)
  {
    List<Object> list = _extensions.get(pointId);
    if (list == null)
    {
      list = Collections.unmodifiableList(new ArrayList<Object>(StandInHost.instantiateRegistered(KEY_PREFIX + pointId)));
      _extensions.put(pointId, list);
    }
    return (Collection<T>) list;
  }

  /** As {@link #getExtensions(String)}; the stand-in has no disabled extensions, so the flag changes nothing. */
  public <T> Collection<T> getExtensions(String pointId, boolean includeDisabled)
  {
    return getExtensions(pointId);
  }
}
