package blackboard.platform.contentsystem.service;

import blackboard.data.course.CourseMembership;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.contentsystem.data.DefaultPermissions;
import blackboard.platform.security.CourseRole;

/**
 * Site-wide settings of the content system. Every setting is kept in the host's system registry
 * under a key of its own ("bbcms_..."); a setting that was never saved reads as its default.
 */
public class ContentSystemSettings
{
  private static final String PREFIX = "bbcms_";

  private ContentSystemSettings()
  {
  }

  /**
   * Turns a constant name into the lower-case, underscore-separated form used in keys, e.g.
   * "IndexSearch" gives "index_search" and "VTBELinking" gives "vtbe_linking".
   */
  static String keyName(String name)
  {
    return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase();
  }

  private static boolean getBoolean(String key, boolean defaultValue)
  {
    return SystemRegistryUtil.getBoolean(key, defaultValue);
  }

  private static void setBoolean(String key, boolean value)
  {
    SystemRegistryUtil.setBoolean(key, value);
  }

  private static String getString(String key, String defaultValue)
  {
    return SystemRegistryUtil.getString(key, defaultValue);
  }

  private static void setString(String key, String value)
  {
    SystemRegistryUtil.setString(key, value);
  }

  private static long getLong(String key, long defaultValue)
  {
    String value = getString(key, null);
    if (value == null || value.trim().length() == 0)
    {
      return defaultValue;
    }
    try
    {
      return Long.parseLong(value.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /**
   * Features of the content system; all are off until switched on.
   */
  public enum Feature
  {
    Artifacts, Comments, Locks, Passes, Tracking, Versions, VTBELinking, WebDAV, Workflow;

    public String getKey()
    {
      return PREFIX + "enable_features_" + keyName(name());
    }

    public boolean isAvailable()
    {
      return getBoolean(getKey(), false);
    }

    public void setIsAvailable(boolean isAvailable)
    {
      setBoolean(getKey(), isAvailable);
    }
  }

  /**
   * Tools of the content system user interface; all are off until switched on.
   */
  public enum Tool
  {
    Bookmarks, GoTo, Help, IndexSearch, Metadata, Portfolio, Search, VirtualHardDrive;

    /** @return the registry key, e.g. "bbcms_enable_tools_index_search" */
    public String getKey()
    {
      return PREFIX + "enable_tools_" + keyName(name());
    }

    public boolean isAvailable()
    {
      return getBoolean(getKey(), false);
    }

    public void setIsAvailable(boolean isAvailable)
    {
      setBoolean(getKey(), isAvailable);
    }
  }

  /**
   * Content areas (top-level folders) that users can reach. The electronic reserves area is off
   * until switched on; the other areas are on.
   */
  public enum Area
  {
    Course(true), EReserve(false), Institution(true), Library(true), Organization(true), User(true);

    private final boolean _default;

    Area(boolean defaultValue)
    {
      _default = defaultValue;
    }

    public String getKey()
    {
      return PREFIX + "enable_areas_" + keyName(name());
    }

    public boolean isAvailable()
    {
      return getBoolean(getKey(), _default);
    }

    public void setIsAvailable(boolean isAvailable)
    {
      setBoolean(getKey(), isAvailable);
    }
  }

  /**
   * Tools that can be limited to users of some portal roles: when authorisation by role is on,
   * only the roles authorised one by one (by role id) may use the tool.
   */
  public enum RoleAuthorizedTool
  {
    LearningObjectCatalog, LearningObjectCatalogManagement, LearningObjectCatalogOptions, Portfolio, VirtualHardDrive;

    public String getKey()
    {
      return PREFIX + "enable_role_tools_" + keyName(name());
    }

    public boolean isAvailable()
    {
      return getBoolean(getKey(), false);
    }

    public void setIsAvailable(boolean isAvailable)
    {
      setBoolean(getKey(), isAvailable);
    }

    public boolean getAuthorizationByRole()
    {
      return getBoolean(getKey() + "_by_role", true);
    }

    public void setAuthorizationByRole(boolean byRole)
    {
      setBoolean(getKey() + "_by_role", byRole);
    }

    public boolean getIsAuthorizedByRole(String roleId)
    {
      return getBoolean(getKey() + "_role_" + roleId, false);
    }

    public void setIsAuthorizedByRole(String roleId, boolean isAuthorized)
    {
      setBoolean(getKey() + "_role_" + roleId, isAuthorized);
    }
  }

  /**
   * Recycle bins of the content areas: whether the area has one, whether its folders were
   * converted to have one each, and whether a switch-over is still pending.
   */
  public enum RecycleBin
  {
    Course, Institution, Library, Organization, User;

    public String getKey()
    {
      return PREFIX + "recycle_bin_" + keyName(name());
    }

    public boolean isAvailable()
    {
      return getBoolean(getKey() + "_enabled", false);
    }

    public void setIsAvailable(boolean isAvailable)
    {
      setBoolean(getKey() + "_enabled", isAvailable);
    }

    public boolean getIsConverted()
    {
      return getBoolean(getKey() + "_converted", false);
    }

    public void setIsConverted(boolean isConverted)
    {
      setBoolean(getKey() + "_converted", isConverted);
    }

    public boolean getHasPendingOperation()
    {
      return getBoolean(getKey() + "_pending", false);
    }

    public void setHasPendingOperation(boolean hasPendingOperation)
    {
      setBoolean(getKey() + "_pending", hasPendingOperation);
    }
  }

  /**
   * Document stores of the content areas, with their default folder quota in bytes (-1: no
   * limit) and their recycle bin.
   */
  public enum Docstore
  {
    Internal(null), Course(RecycleBin.Course), Institution(RecycleBin.Institution), Library(RecycleBin.Library),
    Organization(RecycleBin.Organization), User(RecycleBin.User);

    /** Quota that means no limit. */
    public static final long UNLIMITED_QUOTA = -1L;

    private static final String RECYCLE_BIN_NAME_KEY = PREFIX + "recycle_bin_name";

    private static final String DEFAULT_RECYCLE_BIN_NAME = "Recycle Bin";

    private final RecycleBin _recycleBin;

    Docstore(RecycleBin recycleBin)
    {
      _recycleBin = recycleBin;
    }

    public String getKey()
    {
      return PREFIX + "docstore_" + keyName(name());
    }

    /** @return the recycle bin of this store, null for the internal store */
    public RecycleBin getRecycleBin()
    {
      return _recycleBin;
    }

    public long getDefaultQuotaBytes()
    {
      return getLong(getKey() + "_quota", UNLIMITED_QUOTA);
    }

    public void setDefaultQuotaBytes(long quota)
    {
      setString(getKey() + "_quota", String.valueOf(quota));
    }

    /** @return the default quota of users whose primary portal role has this id; the store default where none is set */
    public long getDefaultQuotaBytesByRole(String roleId)
    {
      return getLong(getKey() + "_quota_role_" + roleId, getDefaultQuotaBytes());
    }

    public void setDefaultQuotaBytesByRole(String roleId, long quota)
    {
      setString(getKey() + "_quota_role_" + roleId, String.valueOf(quota));
    }

    /** @return the name of the recycle bin folder kept in a folder that has one */
    public static String getRecycleBinName()
    {
      return getString(RECYCLE_BIN_NAME_KEY, DEFAULT_RECYCLE_BIN_NAME);
    }
  }

  /**
   * How the storage server runs inside this program: as part of the application (the default)
   * or as the server that owns the stored parameters.
   */
  public enum RuntimeMode
  {
    Application("application"), Server("server");

    private static final String KEY = PREFIX + "runtime_mode";

    private final String _mode;

    RuntimeMode(String mode)
    {
      _mode = mode;
    }

    /** @return the mode name that the storage server takes */
    public String getMode()
    {
      return _mode;
    }

    public static RuntimeMode getCurrentMode()
    {
      String mode = getString(KEY, Application.getMode());
      for (RuntimeMode m : values())
      {
        if (m.getMode().equalsIgnoreCase(mode))
        {
          return m;
        }
      }
      return Application;
    }

    public static void setCurrentMode(RuntimeMode mode)
    {
      setString(KEY, mode.getMode());
    }
  }

  /**
   * What the members of each course role may do in the home folder of a course or of an
   * organization, by role identifier. Instructors, teaching assistants and course builders have
   * full file permissions and may read, write, delete and manage; graders and students may read.
   */
  public enum RolePermissions
  {
    Course, Organization;

    private static final String[] FULL_PERMISSION_ROLES = { "P", "T", "B" };

    private static final String[] READ_ROLES = { "P", "T", "B", "G", "S" };

    private String getKey(String roleId)
    {
      return PREFIX + "role_permissions_" + keyName(name()) + "_" + roleId;
    }

    private static boolean contains(String[] roleIds, String roleId)
    {
      for (String id : roleIds)
      {
        if (id.equals(roleId))
        {
          return true;
        }
      }
      return false;
    }

    public boolean getHasFullFilePermissions(CourseRole role)
    {
      return getHasFullFilePermissions(role.getIdentifier());
    }

    public boolean getHasFullFilePermissions(String roleId)
    {
      return getBoolean(getKey(roleId) + "_full", contains(FULL_PERMISSION_ROLES, roleId));
    }

    public void setHasFullFilePermissions(String roleId, boolean hasFullPermissions)
    {
      setBoolean(getKey(roleId) + "_full", hasFullPermissions);
    }

    public DefaultPermissions getDefaultPermissions(CourseMembership.Role role)
    {
      return getDefaultPermissions(role.getIdentifier());
    }

    public DefaultPermissions getDefaultPermissions(String roleId)
    {
      String key = getKey(roleId);
      boolean full = contains(FULL_PERMISSION_ROLES, roleId);
      return new DefaultPermissions(getBoolean(key + "_read", contains(READ_ROLES, roleId)),
                                    getBoolean(key + "_write", full),
                                    getBoolean(key + "_delete", full),
                                    getBoolean(key + "_manage", full));
    }

    public void setDefaultPermissions(String roleId, DefaultPermissions permissions)
    {
      String key = getKey(roleId);
      setBoolean(key + "_read", permissions.getRead());
      setBoolean(key + "_write", permissions.getWrite());
      setBoolean(key + "_delete", permissions.getDelete());
      setBoolean(key + "_manage", permissions.getManage());
    }
  }
}
