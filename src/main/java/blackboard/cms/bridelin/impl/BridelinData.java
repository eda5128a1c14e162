package blackboard.cms.bridelin.impl;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings.Docstore;
import blackboard.util.StringUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each root folder to its internal name, the config property that can override its path, its
 * default path, its docstore, and whether it counts as dynamic (visible).
 */
public enum BridelinData {

    /**
     * Avatar files directory.
     */
    Avatar("avatar",                   null,                                 "/internal/avatar",                  Docstore.Internal,        true),

    /**
     * Content areas.
     */
    ContentArea("content_area",        null,                                 "/internal/content_area",            Docstore.Internal,        true),

    /**
     * Course files directory.
     */
    Courses("courses",                 "bbconfig.cs.dirs.courses",           "/courses",                          Docstore.Course,          true),

    /**
     * Electronic Reserves - Library TLD
     */
    EReserves("ereserves",             null,                                 "/library/eReserves",                Docstore.Library,         true),

    /**
     * Institution-specific files directory.
     */
    Inst("inst",                       "bbconfig.cs.dirs.inst",              "/institution",                      Docstore.Institution,     false),

    /**
     * Institution Library files directory.
     */
    Library("library",                 "bbconfig.cs.dirs.library",           "/library",                          Docstore.Library,         false),

    /**
     * Locale files directory.
     */
    Locale("locale",                   null,                                 "/internal/locale",                  Docstore.Internal,        true),

    /**
     * Organization files directory.
     */
    Orgs("orgs",                       "bbconfig.cs.dirs.orgs",              "/orgs",                             Docstore.Organization,    true),

    /**
     * Plugin files directory.
     */
    PlugIns("plugins",                 null,                                 "/internal/plugins",                 Docstore.Internal,        true),

    /**
     * Portfolio files directory.
     */
    Portfolio("portfolio",             null,                                 "/internal/portfolio",               Docstore.Internal,        true),

    /**
     * Private Courses files directory.
     */
    PrivateCourses("/internal/courses",null,                                 "/internal/courses",                 Docstore.Internal,        true),

    /**
     * All queue tasks data directory.
     */
    PrivateQueueTasks("queue_tasks",   null,                                 "/internal/queue_tasks",             Docstore.Internal,        true),

    /**
     * Verification Table directory
     */
    PrivateVerification("internal/verification",null,                        "/internal/verification",            Docstore.Internal,        true),

    /**
     * Reporting files directory.
     */
    Reporting("reporting",             null,                                 "/internal/reporting",               Docstore.Internal,        true),

    /**
     * Session files directory.
     */
    Sessions("sessions",               null,                                 "/internal/sessions",                Docstore.Internal,        true),

    /**
     * Spell check dictionaries directory.
     */
    SpellCheckerDictionaries("spell-check-dictionaries",null,                 "/internal/spell-check-dictionaries",Docstore.Internal,        true),

    /**
     * Sponsorship directory.
     */
    Sponsorship("sponsors",           null,                                  "/internal/sponsors",                Docstore.Internal,        true),

    /**
     * Branding directory.
     */
    Branding("branding",               null,                                 "/internal/branding",                Docstore.Internal,        true),

    /**
     * User-specific files directory.
     */
    Users("users",                     "bbconfig.cs.dirs.users",             "/users",                            Docstore.User,            true),

    /**
     * Server-wide internal files directory. Top-level, not visible to end-users.
     */
    Internal("internal",               "bbconfig.cs.dirs.internal",          "/internal",
                                                                               Docstore.Internal,
                                                                               false),

    /**
     * Fallback returned by the lookups when nothing matches. Its docstore is null, so code calling
     * getDocstore() on a lookup result must allow for null.
     */
    Invalid("invalid",                 "###",                                "###",                               null,            true);
    
    /**
     * Built on the first call to getRecycleBins() and kept, so later changes to the TLD properties
     * are not picked up.
     */
    private static String[] RECYCLE_BINS = null;

    private static final String DEFAULT_PRINCIPAL_LOCATION = "bb";
    private static final String E_RESERVES_DIR = "/eReserves";
    private static final String LIBRARY_CONTENT_DIR = "/Library Content";
    private static final String SERVLET_PREFIX = "/webapps/cmsmain";
    private static final String WEBDAV_PREFIX = "/bbcswebdav";
    private static final String PRINCIPAL_PREFIX = "/webapps/cmsmain/principals";
    private static final Map<String, BridelinData> DATA_MAP = new HashMap<String, BridelinData>();

    private String _internalName;
    private String _propertyName;
    private String _defaultTLDName;
    private Docstore _docstore;
    private boolean _isDynamic;

    public static final String ROOT_DIR = "/";

    /**
     * Runs after all constants are constructed. TLD names are read from configuration once, here,
     * so later property changes do not update lookups. When two entries share a key, the one
     * declared later wins.
     */
    static
    {

        for (BridelinData xdata : BridelinData.values())
        {
            // Each entry is reachable both by its resolved path and by its internal name. For
            // PrivateCourses the two are the same string.
            DATA_MAP.put(xdata.getTLDName(), xdata);
            DATA_MAP.put(xdata._internalName, xdata);
        }
    }

    private BridelinData(String internalName, String propertyName, String defaultTLDName, Docstore docstore, boolean isDynamic)
    {
        _internalName = internalName;
        _propertyName = propertyName;
        _defaultTLDName = defaultTLDName;
        _docstore = docstore;
        _isDynamic = isDynamic;
    }

    /**
     * Returns true if the Bridelin system is integrated with Learn, i.e. if the
     * Bridelin web UI is enabled.
     * 
     * @return true the Bridelin system is integrated with Learn
     */
    public static boolean isBridelinIntegrated()
    {
      return Parameters.isWebUIEnabled();
    }

    /**
     * Returns the name of the document store based on the <b>database identifier</b>.
     * 
     * If a database identifier exists, prefix the docstore name. If no database identifier exists,
     * do not prepend a prefix.
     * 
     * The default docstore name is <i>[identifier]_cms_doc</i>.
     * 
     * @return in the form of <i>prefix_ + cms_doc</i>
     */
    public static String getDocstoreName()
    {
      ConfigurationService cs = ConfigurationServiceFactory.getInstance();
      String useExisting = cs.getBbProperty("bbconfig.cs.use.existing.install");
      String existingDocstore = cs.getBbProperty("bbconfig.cs.existing.docstore.name");
      String identifier = cs.getBbProperty("bbconfig.database.identifier");

      //If using existing installation and there is a property specifying
      //docstore name, use that name. (Default name should never be used.)
      if(Boolean.valueOf(useExisting) && !StringUtil.isEmpty(existingDocstore))
      {
        return existingDocstore;
      } 
      
      // For example, identifier "bb" gives "bb_cms_doc", and no identifier gives "cms_doc".
      return getPrefix(identifier).concat("cms_doc");      
    }

    /**
     * Returns the full name of the Electronic Reserves directory, including the relative path.
     *
     * Add's the String "/eReserves" to the end of the library directory
     *
     * @return Bridelin path to the EReserves directory
     */
    public static String getEReservesDirName()
    {
      // With default settings this is "/library" + "/eReserves" = "/library/eReserves", the same
      // as EReserves' default path.
      return BridelinData.Library.getTLDName() + E_RESERVES_DIR;
    }

    /**
     * Returns the full name of the Library Content directory, including the relative path.
     *
     * Add's the String "/Library Content" to the end of the library directory
     *
     * @return Bridelin path to the Library Content directory
     */
    public static String getLibraryContentDirName()
    {
      return BridelinData.Library.getTLDName() + LIBRARY_CONTENT_DIR;
    }

    /**
     * Gets the name of the admin database. If the database identifier exists, prefix it to "cms".
     * If it does not exist, use the default: "cms".
     * 
     * @return name of the admin database
     */
    public static String getAdminDatabaseName()
    {
      String identifier = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier");
      return getAdminDatabaseName(identifier);
    }
    
    public static String getAdminDatabaseName(String identifier)
    {
      // For example, "bb" gives "bb_cms", and an empty identifier gives "cms".
      return getPrefix(identifier).concat("cms");
    }

    /**
     * Get name of username for CMS MSSQL (if DB is MSSQL)
     * 
     * @return name for MSSQL login; if not using MS SQL authentication, this value has no effect
     */
    public static String getCmsMSSQLUsername()
    {
      String identifier = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier");      
      return getCmsMSSQLUsername(identifier);
    }
    
    public static String getCmsMSSQLUsername(String identifier)
    {      
      // Without an identifier the login is "cms_user", not the bare "cms" that getPrefix would
      // give.
      if(StringUtil.isEmpty(identifier))
      {
        return "cms_user";
      }
      return getPrefix(identifier).concat("cms");
    }

    /**
     * Returns true if the base directory is dynamically created.
     * 
     * @param location
     *          normalized Bridelin location
     * @return true if the base directory is dynamically created
     */
    public static boolean isDynamicallyBuilt(String location)
    {
      // The root "/" is always dynamic. Any other non-root path is never dynamic, and roots use
      // their entry's flag.
      if(StringUtil.isEqual(ROOT_DIR, location))
      {
        return true;
      }
      else if(!isRoot(location))
      {
        return false;
      }

      return findByLocation(location).isDynamic();
    }

    /**
     * Returns all legacy docstore names (courses, inst, library, orgs and users).
     * 
     * @return
     *   an array of all legacy docstore names
     */
    public static String[] getLegacyDocstoreNames()
    {
      // Fixed order: courses, inst, library, orgs, users.
      return new String[] { Courses.getDatabaseName(),
                            Inst.getDatabaseName(),
                            Library.getDatabaseName(),
                            Orgs.getDatabaseName(),
                            Users.getDatabaseName() };
    }

    /**
     * Returns the name for the top level directory of the Bridelin File System,
     * falling back to the default name if the configured one can't be read.
     */
    public String getTLDName()
    {
      // Entries with no property pass a null name. Any exception from the lookup falls back to the
      // default path.
      String tldLocation = _defaultTLDName;
      try
      {
        return ConfigurationServiceFactory.getInstance().getBbProperty(_propertyName, _defaultTLDName);
      }
      catch(Exception e)
      {
        // Nothing to do, just default back to existing value
      }
      return tldLocation;
    }

    public Docstore getDocstore()
    {
      return _docstore;
    }

    /**
     * Returns the database name for this entry, prefixed with the database identifier.
     */
    public String getDatabaseName()
    {
      String identifier = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier");
      return getDatabaseName(identifier);
    }
    
    public String getDatabaseName(String identifier)
    {      
      // For example, identifier "bb" on Courses gives "bb_cms_files_courses".
      return getPrefix(identifier).concat("cms_files_").concat(_internalName);      
    }

    public String getInternalName()
    {
      return _internalName;
    }

    /**
     * Returns the Bridelin virtual server assigned to this installation, or the
     * default virtual server if none is found.
     * 
     * @return the Bridelin virtual server
     */
    public static VirtualServer getVirtualServer()
    {
      // Falls back to the default virtual server when no server has the configured name.
      VirtualServer server = VirtualServer.find(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cs.virtual.server.name"));

      if(null == server)
      {
        return VirtualServer.getDefaultVirtualServer();
      }

      return server;
    }

    public static String getWebuiPrefix()
    {
      return SERVLET_PREFIX;
    }

    public static String getWebdavPrefix()
    {
      return WEBDAV_PREFIX;
    }

    public static String getPrincipalPrefix()
    {
      return PRINCIPAL_PREFIX;
    }

    public static String getPrincipalLocation()
    {
      // Uses "bb" when the property is not set.
      return ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cs.principal.location", DEFAULT_PRINCIPAL_LOCATION);
    }

    /**
     * Recycle SaveSet directories that need to be ignored by Verification
     * Archiving and possibly other functions.
     * 
     * @return the string of directories
     */
    public static String[] getRecycleBins()
    {
      if(null == RECYCLE_BINS)
      {
        String recyclePath = Docstore.getRecycleBinName();
        RECYCLE_BINS = new String[] { 
              BridelinData.Users.getTLDName() + "/" + recyclePath, 
              BridelinData.Orgs.getTLDName() + "/" + recyclePath,
              BridelinData.Courses.getTLDName() + "/" + recyclePath, 
              BridelinData.Inst.getTLDName() + "/" + recyclePath,
              BridelinData.Library.getTLDName() + "/" + recyclePath };
      }
      // Returns a copy, so callers cannot change the cached array.
      return RECYCLE_BINS.clone();
    }
    
    /**
     * Gets a List of base directory (TLD)-like names as Strings. This includes eReserves and Library Content, which aren't
     * technically Top Level Directories. It leaves out /internal.
     * <br/><em>Note:</em> these are not the same as the values in the enumeration.
     * 
     * @return  a String list of needed baseDirs
     */
    public static List<String> getBaseDirNames()
    {
      // getTLDBaseDirNames() returns a new list on each call, so appending here does not affect
      // other callers.
      List <String> baseDirNames = getTLDBaseDirNames();
      
      //Add modified paths from base dirs
      baseDirNames.add(getEReservesDirName());
      baseDirNames.add(getLibraryContentDirName());
      return baseDirNames;
    }
    
    /**
     * Like {@link #getBaseDirNames()}, but only gets the (TLD) baseDirs.
     * <br/><em>Note:</em> these are not the same as the values in the enumeration.
     * 
     * @return a String list of TLDs
     */
    public static List<String> getTLDBaseDirNames()
    {
      List <String> baseDirNames = new ArrayList<String>();
      baseDirNames.add(Users.getTLDName());
      baseDirNames.add(Orgs.getTLDName());
      baseDirNames.add(Courses.getTLDName());
      baseDirNames.add(Inst.getTLDName());
      baseDirNames.add(Library.getTLDName());
      
      return baseDirNames;
    }

    private static String getPrefix(String identifier)
    {
      // An empty or null identifier gives no prefix, so names never start with "_".
      if(StringUtil.isEmpty(identifier))
      {
        return "";
      }
      return identifier.concat("_");
    }

    public boolean isDynamic()
    {
      return _isDynamic;
    }

    /**
     * Searches for the base directory. Returns {@link #Invalid} if the target
     * was not found.
     * 
     * @param docstoreName
     *          a docstore name
     * @return the base directory for the given docstore name, otherwise
     *         {@link #Invalid}
     */
    public static BridelinData findByDocstoreName(String docstoreName)
    {
      // docstoreName must not be null. Per-entry database names are checked first, and each check
      // reads the identifier from configuration again.
      for(BridelinData xData : BridelinData.values())
      {
        if(docstoreName.equals(xData.getDatabaseName()))
        {
          return xData;
        }
      }
      
      // The main docstore name maps to Internal.
      if(docstoreName.equals(BridelinData.getDocstoreName()))
      {
        return Internal;
      }

      return Invalid;
    }

    /**
     * Searches for the base directory.
     * 
     * @param location
     *          a Bridelin location
     * @return the base directory for the given location, or {@link #Invalid}
     *         if no base directory exists for the given location
     */
    public static BridelinData findByLocation(String location)
    {
      if(StringUtil.isEmpty(location))
      {
        return Invalid;
      }

      // Only the top-level directory is used for the first lookup. Library needs a second look
      // because sub-trees such as EReserves are registered under its path.
      BridelinData xData = DATA_MAP.get(FileSystemUtil.getTopLevelDirectory(location));

      if(xData != BridelinData.Library)
      {
        return ((xData == null) ? Invalid : xData);
      }

      // Check /library/<term>/<course/org>
      String[] path = FileSystemUtil.parseName(location);

      // A path with fewer than two segments cannot name a sub-tree, so it stays Library.
      if(path.length < 2)
      {
        return BridelinData.Library;
      }

      StringBuilder sb = new StringBuilder();
      // Rebuilds the first two segments: "/library/eReserves/a" looks up "/library/eReserves". A
      // second segment with no entry of its own stays Library.
      sb.append("/").append(path[0]).append("/").append(path[1]);
      xData = DATA_MAP.get(sb.toString());
      return ((xData == null) ? BridelinData.Library : xData);
    }

    /**
     * Determines if a string literally resolves to one of the available Bridelin
     * root folders (by TLD name or internal name).
     * 
     * @param name
     *          a normalized scheme OR Bridelin location
     * @return true if the name literally resolves to one of the available
     *         Bridelin root folders
     */
    public static boolean isRoot(String name)
    {
      if(StringUtil.isEmpty(name))
      {
        return false;
      }

      // Exact key match with no normalization. For example, "/courses" and "courses" are roots,
      // but "/courses/x" is not.
      return DATA_MAP.containsKey(name);
    }

    /**
     * Determines if the name resolves to a legitimate root folder under the
     * internal directory.
     * 
     * @param absPath
     *          any (normalized) location below the internal directory
     * @return true if the name resolves to a legitimate root folder under the
     *         internal directory
     */
    public static boolean hasLegitimateInternalRootFolder(String absPath)
    {
      if(StringUtil.isEmpty(absPath))
      {
        return false;
      }

      boolean isRoot = false;

      // Matches by plain string prefix against the visible internal entries. Internal itself (not
      // dynamic) and Invalid (null docstore) never match.
      for(BridelinData xdata : BridelinData.values())
      {
        // this looks at internal ubiquitously
        if(!Docstore.Internal.equals(xdata.getDocstore()))
        {
          continue;
        }

        // isDynamic is defined as "should be visible"
        if(xdata.isDynamic())
        {
          if(absPath.startsWith(xdata.getTLDName()))
          {
            isRoot = true;
            break;
          }
        }
      }

      return isRoot;
    }
}
