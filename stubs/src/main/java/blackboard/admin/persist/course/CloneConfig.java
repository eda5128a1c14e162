// Stand-in for the host platform's CloneConfig: the settings of one course copy and the warnings it gathers.
package blackboard.admin.persist.course;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import blackboard.platform.dataintegration.mapping.CourseCloneConfig;

public class CloneConfig
{
  /** One warning to show the user: a bundle, a key in it and the key's arguments. */
  public static class WarningMessage
  {
    private final String _bundle;
    private final String _key;
    private final Object[] _args;

    public WarningMessage(String bundle, String key, Object[] args)
    {
      _bundle = bundle;
      _key = key;
      _args = args;
    }
  }

  private CourseCloneConfig.CloneOptions _cloneOptions;
  private Set<String> _excludedCsFolderIds;
  private boolean _fromAdminPanel;
  private boolean _hadWarnings;
  private final List<WarningMessage> _warningMessages = new ArrayList<WarningMessage>();

  public CourseCloneConfig.CloneOptions getCloneOptions()
  {
    return _cloneOptions;
  }

  public void setCloneOptions(CourseCloneConfig.CloneOptions cloneOptions)
  {
    _cloneOptions = cloneOptions;
  }

  /** Entry ids of the content-system folders not to copy; null when none are excluded. */
  public Set<String> getExcludedCsFolderIds()
  {
    return _excludedCsFolderIds;
  }

  public boolean isFromAdminPanel()
  {
    return _fromAdminPanel;
  }

  public void setHadWarnings(boolean hadWarnings)
  {
    _hadWarnings = hadWarnings;
  }

  public void addWarningMessage(String bundle, String key, Object[] args)
  {
    _warningMessages.add(new WarningMessage(bundle, key, args));
  }
}
