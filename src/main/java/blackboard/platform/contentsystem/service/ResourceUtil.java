package blackboard.platform.contentsystem.service;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.contentsystem.data.Resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths, permanent ids and URLs of content system resources.
 * <p>
 * A permanent id names an entry of the storage server: "45_1" (entry 45 of store 1), with "-3"
 * added for version 3 of a file. URLs name it as ".../xid-45_1-3" (made by this program) or
 * ".../_xy-45_1" (made by the storage server). A link token "/pid-5-dt-content-rid-45_1-3" before
 * the id tells which course object (content item 5) links to the resource.
 */
public class ResourceUtil
{
  /** Permanent id with an optional version: "45_1", "45_1-3". */
  private static final Pattern PERMANENT_ID_PATTERN = Pattern.compile("^(\\d+_\\d+)(?:-(\\d*))?$");

  /** An id segment of a URL made by this program or by the storage server. */
  private static final Pattern URL_ID_PATTERN = Pattern.compile("/(?:xid-|_xy-)(\\d+_\\d+)(?:-(\\d+))?(?=$|[/?#])");

  /** A link token with its parent id, data type key and linked resource. */
  private static final Pattern PID_PATTERN = Pattern.compile("/pid-\\d+-dt-\\w+-rid-\\d+_\\d+(?:-\\d*)?/");

  /** Two or more slashes that do not follow a URL scheme's colon. */
  private static final Pattern REPEATED_SLASHES = Pattern.compile("(?<!:)/{2,}");

  /** Name of the folder of a course home that the system fills with the files of course tools. */
  private static final String MANAGED_FOLDER_NAME = "READ_ONLY";

  /** Data type keys used in link tokens, with the classes whose DATA_TYPE they stand for. */
  private static final Map<String, String> KNOWN_DATA_TYPES = new LinkedHashMap<String, String>();

  static
  {
    KNOWN_DATA_TYPES.put("content", "blackboard.data.content.Content");
    KNOWN_DATA_TYPES.put("course", "blackboard.data.course.Course");
    KNOWN_DATA_TYPES.put("staffinfo", "blackboard.data.content.StaffInfo");
    KNOWN_DATA_TYPES.put("announcement", "blackboard.data.announcement.Announcement");
    KNOWN_DATA_TYPES.put("forum", "blackboard.data.discussionboard.Forum");
    KNOWN_DATA_TYPES.put("message", "blackboard.data.discussionboard.Message");
    KNOWN_DATA_TYPES.put("messageattachment", "blackboard.data.discussionboard.MessageAttachment");
    KNOWN_DATA_TYPES.put("coursemessage", "blackboard.data.message.domain.CourseMessage");
    KNOWN_DATA_TYPES.put("asiobject", "blackboard.data.qti.asi.AsiObject");
    KNOWN_DATA_TYPES.put("resultobject", "blackboard.data.qti.results.ResultObject");
    KNOWN_DATA_TYPES.put("group", "blackboard.data.course.Group");
    KNOWN_DATA_TYPES.put("user", "blackboard.data.user.User");
    KNOWN_DATA_TYPES.put("blog", "blackboard.platform.blog.Blog");
  }

  /** Data types seen or resolved, by key. */
  private static final Map<String, DataType> DATA_TYPES_BY_KEY = new ConcurrentHashMap<String, DataType>();

  /** Data types resolved from their names. */
  private static final Map<String, DataType> DATA_TYPES_BY_NAME = new ConcurrentHashMap<String, DataType>();

  private ResourceUtil()
  {
  }

  // ---------------------------------------------------------------------------------------------
  // Paths
  // ---------------------------------------------------------------------------------------------

  /**
   * Tidies a path or URL as given by a caller: surrounding blanks are removed, backslashes become
   * slashes, repeated slashes become one (but for the "//" after a URL scheme) and trailing
   * slashes are dropped (a lone "/" stays). Null stays null.
   */
  public static String formatPathElement(String pathElement)
  {
    if (pathElement == null)
    {
      return null;
    }
    String s = REPEATED_SLASHES.matcher(pathElement.trim().replace('\\', '/')).replaceAll("/");
    while (s.length() > 1 && s.endsWith("/"))
    {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  /**
   * Joins path elements into one location that starts with "/" and has no empty or trailing
   * segments, e.g. ("/internal/courses", "C1/", "/a.txt") gives "/internal/courses/C1/a.txt".
   * Null and empty elements are skipped.
   */
  public static String normalizeResourceLocation(String... pathElements)
  {
    StringBuilder sb = new StringBuilder();
    if (pathElements != null)
    {
      for (String element : pathElements)
      {
        if (element == null)
        {
          continue;
        }
        for (String segment : element.replace('\\', '/').split("/"))
        {
          String s = segment.trim();
          if (s.length() > 0)
          {
            sb.append('/').append(s);
          }
        }
      }
    }
    return sb.length() == 0 ? "/" : sb.toString();
  }

  /** @return the folder of the course's private (internal) files, e.g. "/internal/courses/C1" */
  public static String getSecuredCourseLocation(Course course)
  {
    return normalizeResourceLocation(BridelinData.PrivateCourses.getTLDName(), course.getCourseId());
  }

  /** @return true for a location under the internal (private) top-level folder */
  public static boolean inPrivateStorage(String location)
  {
    return isUnder(location, BridelinData.Internal.getTLDName());
  }

  /** @return true for a location under the session folders of the internal top-level folder */
  public static boolean inPrivateSessionStorage(String location)
  {
    return isUnder(location, BridelinData.Sessions.getTLDName());
  }

  private static boolean isUnder(String location, String root)
  {
    if (location == null || root == null)
    {
      return false;
    }
    String loc = normalizeResourceLocation(location);
    String r = normalizeResourceLocation(root);
    return loc.equals(r) || loc.startsWith(r + "/");
  }

  /**
   * @return true when the resource lies in the folder of a course home that the system manages
   *         for the files of course tools ("/courses/C1/READ_ONLY/...")
   */
  public static boolean isResourceInUltraCourseManagedFolder(Resource resource)
  {
    if (resource == null || resource.getLocation() == null)
    {
      return false;
    }
    String location = normalizeResourceLocation(resource.getLocation());
    String[] segments = location.substring(1).split("/");
    if (segments.length < 4)
    {
      return false;
    }
    String root = "/" + segments[0];
    boolean inCourseArea = root.equals(normalizeResourceLocation(BridelinData.Courses.getTLDName()))
                           || root.equals(normalizeResourceLocation(BridelinData.Orgs.getTLDName()));
    return inCourseArea && MANAGED_FOLDER_NAME.equals(segments[2]);
  }

  // ---------------------------------------------------------------------------------------------
  // Permanent ids and URLs
  // ---------------------------------------------------------------------------------------------

  /** @return true for a permanent id such as "45_1" or "45_1-3" */
  public static boolean isPermanentId(String value)
  {
    return value != null && PERMANENT_ID_PATTERN.matcher(value.trim()).matches();
  }

  /**
   * @return the id of the resource without a version: "45_1-3", "/xid-45_1-3" and "_xy-45_1" all
   *         give "45_1"; a value that holds no permanent id comes back as given
   */
  public static String getResourceIdFromPermanentId(String permanentId)
  {
    if (permanentId == null)
    {
      return null;
    }
    String s = permanentId.trim();
    Matcher m = PERMANENT_ID_PATTERN.matcher(s);
    if (m.matches())
    {
      return m.group(1);
    }
    m = URL_ID_PATTERN.matcher(s.startsWith("/") ? s : "/" + s);
    if (m.find())
    {
      return m.group(1);
    }
    return permanentId;
  }

  /** @return true for a URL or path with an id made by this program ("/xid-45_1") */
  public static boolean isASConstructedURL(String url)
  {
    return url != null && (url.startsWith("xid-") || url.contains("/xid-"));
  }

  /** @return true for a URL or path with an id made by the storage server ("/_xy-45_1") */
  public static boolean isCoreConstructedURL(String url)
  {
    return url != null && (url.startsWith("_xy-") || url.contains("/_xy-"));
  }

  /** @return true for a URL or path that names a resource by its id rather than its path */
  public static boolean isConstructedURL(String url)
  {
    return isASConstructedURL(url) || isCoreConstructedURL(url);
  }

  /** @return true for a URL or path that carries a link token ("/pid-5-dt-content-rid-45_1/") */
  public static boolean isValidPid(String url)
  {
    return url != null && PID_PATTERN.matcher(url).find();
  }

  /** @return the version in an id URL such as ".../xid-45_1-3", null where it names none */
  public static Integer getVersionFromLocation(String location)
  {
    if (location == null)
    {
      return null;
    }
    Matcher m = URL_ID_PATTERN.matcher(location.startsWith("/") ? location : "/" + location);
    Integer version = null;
    while (m.find())
    {
      version = m.group(2) == null ? null : Integer.valueOf(m.group(2));
    }
    return version;
  }

  /**
   * @param version the version to name, null or 0 for the resource as it is
   * @return the resource's id, with "-version" for a given version: "45_1", "45_1-3"
   */
  public static String getResourceXid(Resource resource, Integer version)
  {
    String id = getResourceIdFromPermanentId(resource.getPermanentId());
    if (version != null && version.intValue() > 0)
    {
      return id + "-" + version;
    }
    return id;
  }

  /**
   * @param xid the linked resource, e.g. "45_1" or "45_1-3"
   * @return the link token of the parent, e.g. "/pid-5-dt-content-rid-45_1-3"; "" when the parent
   *         is no object of the database
   */
  public static String getResourceLinkToken(Id parentId, String xid)
  {
    if (!(parentId instanceof PkId) || !parentId.isSet() || xid == null || xid.length() == 0)
    {
      return "";
    }
    return "/pid-" + ((PkId) parentId).getPk1() + "-dt-" + getDatakey(parentId.getDataType()) + "-rid-" + xid;
  }

  /**
   * Puts the parent's link token in front of the id segment of an id URL, so that
   * "/bbcswebdav/xid-45_1" becomes "/bbcswebdav/pid-5-dt-content-rid-45_1/xid-45_1". A URL without
   * an id segment, or a parent that is no object of the database, leaves the URL as it is.
   */
  public static String insertParentIdToken(String url, Id parentId)
  {
    if (url == null || isValidPid(url))
    {
      return url;
    }
    Matcher m = URL_ID_PATTERN.matcher(url);
    if (!m.find())
    {
      return url;
    }
    String xid = m.group(2) == null ? m.group(1) : m.group(1) + "-" + m.group(2);
    String token = getResourceLinkToken(parentId, xid);
    if (token.length() == 0)
    {
      return url;
    }
    return url.substring(0, m.start()) + token + url.substring(m.start());
  }

  // ---------------------------------------------------------------------------------------------
  // Data type keys of link tokens
  // ---------------------------------------------------------------------------------------------

  /** @return the short key of a data type used in link tokens, e.g. "content" */
  public static String getDatakey(DataType dataType)
  {
    String name = dataType.getName();
    String key = null;
    for (Map.Entry<String, String> e : KNOWN_DATA_TYPES.entrySet())
    {
      if (e.getValue().equals(name))
      {
        key = e.getKey();
        break;
      }
    }
    if (key == null)
    {
      String simple = name.substring(name.lastIndexOf('.') + 1);
      key = simple.replaceAll("\\W", "").toLowerCase();
    }
    DATA_TYPES_BY_KEY.putIfAbsent(key, dataType);
    return key;
  }

  /**
   * @return the data type of a link token key
   * @throws PersistenceException for a key of no known data type
   */
  public static DataType getDataType(String datakey) throws PersistenceException
  {
    if (datakey == null || datakey.length() == 0)
    {
      throw new PersistenceException("No data type key");
    }
    String key = datakey.toLowerCase();
    DataType dataType = DATA_TYPES_BY_KEY.get(key);
    if (dataType != null)
    {
      return dataType;
    }
    String className = KNOWN_DATA_TYPES.get(key);
    if (className == null)
    {
      throw new PersistenceException("Unknown data type key: " + datakey);
    }
    dataType = getDataTypeByName(className);
    DATA_TYPES_BY_KEY.putIfAbsent(key, dataType);
    return dataType;
  }

  /**
   * @return the data type of this name: the DATA_TYPE constant of the class of that name where
   *         there is one, a data type of that name otherwise
   */
  public static DataType getDataTypeByName(String name)
  {
    if (name == null || name.length() == 0)
    {
      return DataType.NULL_DATA_TYPE;
    }
    DataType dataType = DATA_TYPES_BY_NAME.get(name);
    if (dataType != null)
    {
      return dataType;
    }
    try
    {
      Field field = Class.forName(name).getField("DATA_TYPE");
      if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof DataType
          && name.equals(((DataType) field.get(null)).getName()))
      {
        dataType = (DataType) field.get(null);
      }
    }
    catch (ReflectiveOperationException | LinkageError | RuntimeException e)
    {
      // no such class here: a data type of that name will do
    }
    if (dataType == null)
    {
      dataType = new DataType(name);
    }
    DATA_TYPES_BY_NAME.putIfAbsent(name, dataType);
    return dataType;
  }
}
