package blackboard.cms.bridelin;

import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.bridelin.impl.BlackboardPrincipalMgr;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.db.BbDatabase;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.Query;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.util.FormFileInputUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class BridelinUtil
{
  /** Value returned by the pickerCanChooseFileSystemEntry() routine for entries that cannot be picked. */
  public static final int CAN_NOT_PICK = 0;

  /** Value returned by pickerCanChooseFileSystemEntry() entries that can be picked & have permissions added.  */
  public static final int CAN_PICK_WITH_PERMISSIONS_CHANGE = 1;

  /** Value returned by pickerCanChooseFileSystemEntry() entries that can be picked and not have permissions added */
  public static final int CAN_PICK = 2;

  /**
   * The maximum number of characters allowed in a bridelin path.
   */
  public static final int MAX_BRIDELIN_PATH_LENGTH = 400;

  private static final String ISO_8859_1 = "ISO-8859-1";
  private static final String UTF_8     = "UTF-8";

  /**
   * When dealing with shared Bridelin users and presenting those users to other users, we must
   * clearly indicate who they are *and* that the underlying PrincipalManager was not our BridelinCorePrincipalManager
   * or BlackboardPrincipalManager.
   */
  public static String getDisplayNameWithPrincipalManagerInfo(Principal principal, String displayName)
         throws BridelinException
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("cs_common");

    // If the Principal is a PrincipalBase, let's ask for the PrincipalManager class. For other impls of
      // Principal, we have no knowledge of its PrincipalManager.
    if (principal instanceof PrincipalBase)
    {
      String  principalMgrClassName = ((PrincipalBase)principal).getPrincipalImplName();

      // Do we need to return a special Formatted Display Name
      if (!BlackboardPrincipalMgr.class.getName().equals(principalMgrClassName) &&
          !BridelinCorePrincipalManager.class.getName().equals(principalMgrClassName) )
      {
        return bundle.getString("NonBlackboardPrincipalManagerUserFormattedDisplayName", displayName);
      }
    }

    return displayName;
  }

  /**
   * @return True if the File System Entry is an Xapp.
   * @throws BridelinException
   */
  public static boolean isXapp(FileSystemEntry entry)
      throws BridelinException
  {
    if (null == entry)
    {
      return false;
    }

    String contentType = entry.getFileContentType();

    return (entry instanceof FileSystemDirectory) &&
           (contentType != null) &&
           (contentType.startsWith("xythosxapp/"));
  }

  /**
   * A more fine-grained algorithm: Given a Bridelin entry, will return one of the following values:
   * CAN_NOT_PICK, CAN_PICK_WITH_PERMISSIONS_CHANGE, or CAN_PICK to indicate if a given entry can
   * be picked and if so how best to go about picking it.
   * @throws BridelinException
   */
  public static int pickerCanChooseFileSystemEntry(Context context, FileSystemEntry fse, String pickerPrincipalID)
         throws BridelinException
  {
    if (!ContentAreaUtil.isContentAreaEnabled(fse.getName()))
      return CAN_NOT_PICK;

    boolean canPick = context.isEntryReadable(fse);

    // The current account can read the entry and there's no picker user.
    if (canPick && StringUtil.isEmpty(pickerPrincipalID))
    {
      return CAN_PICK;
    }

    boolean isEntryPermissionable = context.isEntryPermissionable(fse);

    try
    {
      // We need to elevate permissions to query the permissions for the given file, temporarily
      // use the admin account.
      BridelinContextUtil.overrideSecurityManager(context);

      FileSystemEntry adminFSE = FileSystem.findEntry(BridelinData.getVirtualServer(),
                                                      fse.getName(),
                                                      false,
                                                      context);

      AccessControlEntry aceAuthedUsers = adminFSE.getAccessControlEntry("AUTHENTICATED@PUBLIC");
      AccessControlEntry aceAllUsers = adminFSE.getAccessControlEntry("ALL_PRINCIPALS@PUBLIC");

      if (StringUtil.isEqual(pickerPrincipalID, "ALL_PRINCIPALS@PUBLIC"))
      {
        canPick = aceAllUsers.isReadable() || pickerPrincipalID.equals(adminFSE.getEntryOwnerPrincipalID());
      }
      else
      {
        canPick = aceAuthedUsers.isReadable() || StringUtil.isEqual(pickerPrincipalID,
                                                                    adminFSE.getEntryOwnerPrincipalID());
      }

      if (canPick)
      {
        return (StringUtil.isEmpty(pickerPrincipalID)) ? CAN_PICK_WITH_PERMISSIONS_CHANGE : CAN_PICK;
      }

      if (StringUtil.isEmpty(pickerPrincipalID))
      {
        return CAN_NOT_PICK;
      }
      else
      {
        // We have a single user we're trying to grant access to, does that user have an ACL entry...
        AccessControlEntry acePickerPrincipalId = adminFSE.getAccessControlEntry(pickerPrincipalID);
        if (acePickerPrincipalId.isReadable())
        {
          return CAN_PICK;
        }
        else if (!isEntryPermissionable)
        {
          // Permissions cannot be changed to let the picker user read the entry.
          return CAN_NOT_PICK;
        }
      }
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(context);
    }

    return CAN_PICK_WITH_PERMISSIONS_CHANGE;
  }

  /**
   * A BbSS-compatible routine for stripping out any instances of two or more contiguous forward slash
   * characters in a string and replacing each sequence with a single forward slash. Trailing slashes
   * are removed; an empty result becomes a single slash.
   *
   * @return A simplified path string.
   */
  public static String removeExtraSlashes(String path)
  {
    StringBuilder sb = new StringBuilder();

    if (StringUtil.isEmpty(path) || path.equals("/"))
    {
      return "/";
    }

    boolean firstSlash = true;
    for (int i = 0; i < path.length(); i++)
    {
      char c = path.charAt(i);

      if ('/' == c)
      {
        // Only add the first slash
        if (firstSlash)
        {
          sb.append(c);
          firstSlash = false;
        }
      }
      else
      {
        sb.append(c);
        firstSlash = true;
      }
    }

    // Ensure the last character isn't a slash
    while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/')
    {
      sb.deleteCharAt(sb.length() - 1);
    }
    String str = sb.toString();
    if (StringUtil.notEmpty(str))
    {
      return str;
    }
    else
    {
      return "/";
    }
  }

  /**
   * Encodes a given string into UTF-8 format for HTTP requests (e.g URL query params.)
   * Uses Blackboard's common URLUTF8Encoder class.
   */
  public static String urlEncode(String str)
  {
    return URLUTF8Encoder.encode(str, new URLUTF8Encoder.Option[] { URLUTF8Encoder.Option.ALTERNATE_SPACE, URLUTF8Encoder.Option.SKIP_SLASH });
  }

  /**
   * Decodes a UTF-8 encoded (e.g. HTTP 'GET'-style) string into normal format, using Blackboard's
   * common URLUTF8Encoder class. Empty or null strings are returned unchanged.
   */
  public static String urlDecode(String str)
  {
    if (StringUtil.isEmpty(str))
    {
      return str;
    }
    return URLUTF8Encoder.decode(str);
  }

  /**
   * Converts a Latin-1-encoded string into UTF-8 format. Performing this action may be necessary in order to get a UTF-8
   * string with accented characters in it (e.g. <em>é</em>) to match a Latin-1-encoded string with the same
   * accented characters in the correct UTF-8 format.
   */
  public static String latin1ToUTF8(String latin1String)
                       throws UnsupportedEncodingException
  {
    return new String(latin1String.getBytes(ISO_8859_1), UTF_8);
  }

  /**
   * Converts a UTF-8-encoded string into Latin-1 format. Performing this action may be necessary in order to get a
   * Latin-1-encoded string with accented characters in it (e.g. <em>&amp;eacute;</em>) to match a UTF-8-encoded string
   * with the same accented characters in the correct Latin-1 format.
   */
  public static String utf8ToLatin1(String utf8String)
                       throws UnsupportedEncodingException
  {
    return new String(utf8String.getBytes(UTF_8), ISO_8859_1);
  }

  /**
   * Checks if a given FileSystemEntry is authenticated readable, meaning anyone who is authenticated to the system has READ permission
   * on that entry.
   * The current context 'ctx' may not have enough permissions to check the permissions on the entry 'fse', so permissions are
   * temporarily elevated and then restored using BridelinContextUtil.restoreSecurityManager().
   * Any error while checking yields false.
   * @return true if the file is authenticated readable
   * @throws Exception
   */
  public static boolean isAuthenticatedReadable(Context ctx, FileSystemEntry fse) throws Exception
  {
    try
    {
      BridelinContextUtil.overrideSecurityManager(ctx);
      AccessControlEntry aceAuth = fse.getAccessControlEntry("AUTHENTICATED@PUBLIC");
      return aceAuth != null && aceAuth.isReadable();
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Returns a Bridelin property, assuming it is found.
   *
   * @param namespace Namespace.
   * @param key Property name. Cannot be null.
   * @param fse File System Entry.
   * @param ctx Context.
   * @return A Property object, assuming the namespace + key combination exists (null otherwise.)
   * @throws BridelinException
   */
  public static Property getBridelinProperty(String namespace, String key,
                                           FileSystemEntry fse, Context ctx)
                         throws BridelinException
  {
    PropertyDefinition propDef = PropertyDefinitionManager.findPropertyDefinition(namespace, key, ctx);
    if (propDef == null)
    {
      return null;
    }

    return fse.getProperty(propDef, false, ctx);
  }

  /**
   * Set the Bridelin property, changing the value or creating a new property if one does not exist.
   * @param namespace Namespace.
   * @param key Property name. Cannot be null.
   * @param value Property value.
   * @param fse File System Entry.
   * @param ctx Context.
   * @throws BridelinException
   */
  public static void setBridelinProperty(String namespace, String key, String value,
                     FileSystemEntry fse, Context ctx)
            throws BridelinException
  {
    Property prop = getBridelinProperty(namespace, key, fse, ctx);
    if (prop != null)
    {
      if (!StringUtil.isEqual(prop.getValue(), value))
      {
        prop.setPropertyValue(value, true, ctx);
      }
      // Otherwise do nothing, property already has the correct value.
    }
    else
    {
      createBridelinProperty(namespace, key, value, fse, ctx, false);
    }
  }

  /**
   * Set the Bridelin property, changing the value or creating a new property if one does not exist.
   * @param namespace Namespace.
   * @param key Property name. Cannot be null.
   * @param value Property value.
   * @param fse File System Entry.
   * @param ctx Context.
   * @throws BridelinException
   */
  public static void setBridelinProperty(String namespace, String key, Boolean value,
                     FileSystemEntry fse, Context ctx)
            throws BridelinException
  {
    Property prop = getBridelinProperty(namespace, key, fse, ctx);
    if (prop != null)
    {
      if (!StringUtil.isEqual(prop.getValue(), value.toString()))
      {
        prop.setPropertyValue(value.toString(), true, ctx);
      }
      // Otherwise do nothing, property already has the correct value.
    }
    else
    {
      createBridelinProperty(namespace, key, value, fse, ctx, false);
    }
  }

  /**
   * Attempt to pull the target path out of the request. The path
   * that is obtained from the request may or may not have been
   * modified by the LearnChooser screen. If it has been modified
   * then we need to obtain the modified value.
   *
   * @param request   The servlet request.
   *
   * @return The path with any possible LearnChooser modifications.
   */
  public static String getTargetPathProperty(HttpServletRequest request)
  {
    // Attempt to get the LearnChooser modified version of the parameter.
    String targetPath = request.getParameter(FormFileInputUtil.getFilePathParameterName("targetPath"));

    // Was there a LearnChooser'ed parameter value?
    if (StringUtil.isEmpty(targetPath))
    {
      // Nope, extract the direct parameter value from the HTTP request.
      targetPath = request.getParameter("targetPath");
    }

    return targetPath;
  }

  /**
   * Create a new Bridelin property, given a namespace + key and an associated value, on a given File System Entry.
   * Does not allow the property to be indexed.
   * @param namespace Namespace.
   * @param key Property name. Cannot be null.
   * @param value Property value.
   * @param fse File System Entry.
   * @param ctx Context.
   * @throws BridelinException
   */
  public static void createBridelinProperty(String namespace, String key, String value, FileSystemEntry fse, Context ctx)
            throws BridelinException
  {
    createBridelinProperty(namespace, key, value, fse, ctx, false);
  }

  /**
   * Create a new Bridelin property, given a namespace + key and an associated value, on a given File System Entry.
   * Nothing is done if the key or value is empty.
   * @param namespace Namespace.
   * @param key Property name.
   * @param value Property value.
   * @param fse File System Entry.
   * @param ctx Context.
   * @param indexed Whether the property should be indexed.
   * @throws BridelinException
   */
  public static void createBridelinProperty(String namespace, String key, String value, FileSystemEntry fse, Context ctx, boolean indexed)
            throws BridelinException
  {
    if (StringUtil.notEmpty(key) && StringUtil.notEmpty(value))
    {
      // Property Definition: Create, handling duplicates gracefully.
      PropertyDefinition propDef = PropertyDefinitionManager.findPropertyDefinition(namespace, key, ctx);
      if (null == propDef)
      {
        try
        {
          propDef = PropertyDefinitionManager.createPropertyDefinitionSafe(namespace,     //namespace
                                                                           key,           //propID
                                                                           1,             //type (string)
                                                                           false,       //system
                                                                           true,        //isVisible
                                                                           true,        //isModifiable
                                                                           true,        //isMultiValued
                                                                           false,       //isReadonly
                                                                           indexed,     //hasIndex
                                                                           key);        //description
        }
        catch (DuplicatePropertyDefinitionException dfe)
        {
          // If another process created it, just fetch the existing property
          // definition.
          propDef = PropertyDefinitionManager.findPropertyDefinition(namespace, key, ctx);
        }
      }

      fse.addStringProperty(propDef, value, false, ctx);
    }
  }

  /**
   * Create a new Bridelin property, given a namespace + key and an associated value, on a given File System Entry.
   * Does not allow the property to be indexed.
   * @param namespace Namespace.
   * @param key Property name. Cannot be null.
   * @param value Property value.
   * @param fse File System Entry.
   * @param ctx Context.
   * @throws BridelinException
   */
  public static void createBridelinProperty(String namespace, String key, Calendar value, FileSystemEntry fse, Context ctx)
            throws BridelinException
  {
    createBridelinProperty(namespace, key, value, fse, ctx, false);
  }

  /**
   * Create a new Bridelin property, given a namespace + key and an associated value, on a given File System Entry.
   * @param namespace Namespace.
   * @param key Property name. Cannot be null.
   * @param value Property value.
   * @param fse File System Entry.
   * @param ctx Context.
   * @param indexed Whether the property should be indexed.
   * @throws BridelinException
   */
  public static void createBridelinProperty(String namespace, String key, Calendar value, FileSystemEntry fse, Context ctx, boolean indexed)
            throws BridelinException
  {
    // Property Definition: Create, handling duplicates gracefully.
    PropertyDefinition propDef = PropertyDefinitionManager.findPropertyDefinition(namespace, key, ctx);
    if (null == propDef)
    {
      try
      {
        propDef = PropertyDefinitionManager.createPropertyDefinitionSafe(namespace,     //namespace
                                                                         key,           //propID
                                                                         5,             //type (timestamp)
                                                                         false,       //system
                                                                         true,        //isVisible
                                                                         true,        //isModifiable
                                                                         true,        //isMultiValued
                                                                         false,       //isReadonly
                                                                         indexed,     //hasIndex
                                                                         key);        //description
      }
      catch (DuplicatePropertyDefinitionException dfe)
      {
        // If another process created it, just fetch the existing property
        // definition.
        propDef = PropertyDefinitionManager.findPropertyDefinition(namespace, key, ctx);
      }
    }

    fse.addTimestampProperty(propDef, new Timestamp(value.getTimeInMillis()), false, ctx);
  }

  /**
   * Create a new Bridelin property, given a namespace + key and an associated value, on a given File System Entry.
   * Does not allow the property to be indexed.
   * @param namespace Namespace.
   * @param key Property name. Cannot be null.
   * @param value Property value.
   * @param fse File System Entry.
   * @param ctx Context.
   * @throws BridelinException
   */
  public static void createBridelinProperty(String namespace, String key, Boolean value, FileSystemEntry fse, Context ctx)
            throws BridelinException
  {
    createBridelinProperty(namespace, key, value, fse, ctx, false);
  }

  /**
   * Create a new Bridelin property, given a namespace + key and an associated value, on a given File System Entry.
   * @param namespace Namespace.
   * @param key Property name. Cannot be null.
   * @param value Property value.
   * @param fse File System Entry.
   * @param ctx Context.
   * @param indexed Whether the property should be indexed.
   * @throws BridelinException
   */
  public static void createBridelinProperty(String namespace, String key, Boolean value, FileSystemEntry fse, Context ctx, boolean indexed)
            throws BridelinException
  {
    // Property Definition: Create, handling duplicates gracefully.
    PropertyDefinition propDef = PropertyDefinitionManager.findPropertyDefinition(namespace, key, ctx);
    if (null == propDef)
    {
      try
      {
        propDef = PropertyDefinitionManager.createPropertyDefinitionSafe(namespace,     //namespace
                                                                         key,           //propID
                                                                         7,             //type (boolean)
                                                                         false,       //system
                                                                         true,        //isVisible
                                                                         true,        //isModifiable
                                                                         true,        //isMultiValued
                                                                         false,       //isReadonly
                                                                         indexed,     //hasIndex
                                                                         key);        //description
      }
      catch (DuplicatePropertyDefinitionException dfe)
      {
        // If another process created it, just fetch the existing property
        // definition.
        propDef = PropertyDefinitionManager.findPropertyDefinition(namespace, key, ctx);
      }
    }

    fse.addBooleanProperty(propDef, value, false, ctx);
  }

  /**
   * Determines whether the given eReserves entry is visible to the given context.
   * The access permissions are checked directly on the entry.
   *
   * @param _systemDir  the file system entry to check.
   * @param _traverseCtx  the context to check the permissions for.
   * @return  boolean, whether the entry is visible.
   */
  public static final boolean isVisibleEReservesEntry( FileSystemEntry _systemDir,
                                               Context _traverseCtx)
    throws BridelinException
  {
    boolean  isVisible = true;

    // A user will be able to see the eReserves entry if one of the following
    // conditions are met:
    // * They are the entry owner.
    // * They are allowed to write to it.
    // * They are allowed to edit permissions on it.
    // * They are allowed to delete it.
    // * They are allowed to read / view it.
    isVisible = _traverseCtx.isEntryOwner(_systemDir) ||
                _traverseCtx.isEntryWriteable(_systemDir) ||
                _traverseCtx.isEntryPermissionable(_systemDir) ||
                _traverseCtx.isEntryDeleteable(_systemDir) ||
                _traverseCtx.isEntryReadable(_systemDir);

    return isVisible;
  }

  /**
   * This function returns a string representing a number of bytes, in a "printable" format,
   * including a designation of KB, MB or GB based on the size of the value.
   *
   * Values of at most 999 units with a remainder are shown with decimal places, rounded up
   * (two places below 10 units, one place otherwise); larger values are rounded up to the
   * next whole unit. Anything below 1 KB is shown as 1 KB.
   *
   * Examples:
   * <pre>
   * 500 => "1 KB"
   * 2048 => "2 KB"
   * 2500 => "2.45 KB"
   * </pre>
   *
   * @param numberBytes Number of bytes.
   * @return Printable string of the given number of bytes. Non-null.
   */
  public static String getPrintableNumberBytes(long numberBytes)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("cs_common");

    if (numberBytes <= 0L)
    {
      return bundle.getString("SIZE_ZERO");
    }
    else if (numberBytes < 1024L)
    {
      return bundle.getString("SIZE_KB", "1");
    }

    long devisor;
    String key;
    if (numberBytes >= 1024L * 1024L * 1024L)
    {
      devisor = 1024L * 1024L * 1024L;
      key = "SIZE_GB";
    }
    else if (numberBytes >= 1024L * 1024L)
    {
      devisor = 1024L * 1024L;
      key = "SIZE_MB";
    }
    else
    {
      devisor = 1024L;
      key = "SIZE_KB";
    }

    long wholeNumberPart = numberBytes / devisor;
    long remainderPart = numberBytes % devisor;

    if (remainderPart > 0L)
    {
      if (wholeNumberPart <= 999)
      {
        double bytesInCurrentGroup = (double)remainderPart / devisor;

        int decPlaces = 1;
        if (wholeNumberPart < 10)
        {
          // For numbers between 1 and 10, we add two decimal places.
          decPlaces = 2;
        }

        // Math.ceil rounds up to the nearest integer, so multiply by a power of ten
        // (one per decimal place), round up, and then divide by the same power of ten
        // to move the decimal back to the correct place.
        int multi = 1;
        for (int i = 0; i < decPlaces; i++)
        {
          multi *= 10;
        }
        double roundedUp = Math.ceil(bytesInCurrentGroup * multi) / multi;
        double finalNum = wholeNumberPart + roundedUp;

        // Format the number so it displays according to our needs. This might contain 1 or 2
        // decimal places.
        Locale locale = bundle.getLocale().getLocaleObject();
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        if (numberFormat instanceof DecimalFormat)
        {
          DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
          decimalFormat.applyPattern("#0.0#");
          return bundle.getString(key, numberFormat.format(finalNum));
        }

        // Unknown/unsupported format -- use normal String class function.
        return bundle.getString(key, String.valueOf(finalNum));
      }
      else
      {
        // The whole part number is too long, so add one to the whole number part, since we
        // are not going to display any decimal places.
        wholeNumberPart++;
      }
    }

    return bundle.getString(key, String.valueOf(wholeNumberPart));
  }

  public enum SizeFormat { bytes, KB, MB, GB };

  /**
   * Converts a byte size from one metric format to another
   * @param numBytes The number of bytes.
   * @param currentFormat The current format
   * @param toFormat The desired format.
   */
  public static String convertByteSize(long numBytes, SizeFormat currentFormat, SizeFormat toFormat)
  {
    Long bytes = numBytes;
    String s;

    if( currentFormat.compareTo(toFormat) > 0 )
    {
      // convert down, e.g. GB to MB
      switch(currentFormat)
      {
      case bytes:
        break;
      case KB:
        currentFormat = SizeFormat.bytes;
        break;
      case MB:
        currentFormat = SizeFormat.KB;
        break;
      case GB:
        currentFormat = SizeFormat.MB;
        break;
      default:
        throw new IllegalArgumentException("Bad size value");
      }

      // Moving to a smaller unit, simply multiply by 1024.
      bytes = bytes * 1024L;
      return convertByteSize(bytes, currentFormat, toFormat);
    }
    else if( currentFormat.compareTo(toFormat) < 0 )
    {
      // convert up, e.g. KB to GB
      switch(currentFormat)
      {
      case bytes:
        currentFormat = SizeFormat.KB;
        break;
      case KB:
        currentFormat = SizeFormat.MB;
        break;
      case MB:
        currentFormat = SizeFormat.GB;
        break;
      case GB:
        break;
      default:
        throw new IllegalArgumentException("Bad size value");
      }

      // Moving to a larger unit, simply divide by 1024 and drop remainder!
      bytes = bytes / 1024L;
      return convertByteSize(bytes, currentFormat, toFormat);
    }
    else
    {
      s = bytes.toString();
    }

    return s;
  }

  public static String parseDirectoryQuota(String quota)
  {
    try {
      BigInteger value = new BigInteger(quota);
      // Anything below -1 is treated as -1.
      if (value.compareTo(BigInteger.valueOf(-1L)) < 0)
        return "-1";

      // Max size allowed is Long.MAX_VALUE.
      if (value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0)
        return convertByteSize(Long.MAX_VALUE, SizeFormat.bytes, SizeFormat.MB);

      // The quota is good, let it be set
      return quota;
    } catch (Exception x) { }

    return "-1";
  }

  /**
   * Removes characters that are not allowed in an entry name, using
   * FileSystemUtil.removeInvalidEntryNameCharacters().
   */
  public static String removeIllegalFilenameChars(String filename)
  {
    return FileSystemUtil.removeInvalidEntryNameCharacters(filename);
  }

  /**
   * Pattern used to determine whether a FileSystemEntry is an eReserves entry, based on it's path. Will match the directory
   * name and any other sequence of characters, as long as that sequence is at least one character long, and does not
   * contain any forward slashes.
   */
  private static Pattern E_RESERVES_ENTRY_PATTERN;

  /**
   * Determines whether the entry represents one of the eReserves entries, based
   * on it's entry path within the file system. Will match occurrences of the
   * eReserves directory, any valid sequence of characters, as long as it contains
   * at least one character and does not contain forward slashes.
   *
   * @param entryPath  the full path to the entry being examined
   * @return  boolean, whether the entry is considered as one of the system
   *          eReserves entries.
   */
  public static boolean isEReservesEntry(String entryPath)
  {
    Pattern pattern = getEReservesEntryPattern();
    return pattern.matcher(entryPath).matches();
  }

  /**
   * Executes a query, using a read_uncommitted transaction, if support by the database, throwing any
   * exceptions encountered.
   * @param docStoreName The document store to use when running the query.
   * @param query The query to execute.
   */
  public static void executeDocumentStoreQuery(String docStoreName, Query query)
  {
    // Set the application info for the query.
    query.init(BbDatabase.getDefaultInstance(), DatabaseContainer.getDefaultInstance());

    try
    {
      // Open up a connection to the document store and get a query going!
      JDBCConnection connection = JDBCConnectionPool.borrowConnection(docStoreName);

      Integer isolationLevel = null;
      try
      {
        int currentIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
        if (connection.getMetaData().supportsTransactionIsolationLevel(currentIsolation))
        {
          // Be sure to save away the isolation level so it can be restored properly.
          isolationLevel = connection.getTransactionIsolation();

          connection.setTransactionIsolation(currentIsolation);
        }

        query.executeQuery(connection);
      }
      finally
      {
        // Reset the isolation level.
        try
        {
          if (isolationLevel != null)
          {
            connection.setTransactionIsolation(isolationLevel);
          }
        }
        finally
        {
          JDBCConnectionPool.returnConnection(connection);
        }
      }
    }
    catch (Exception e)
    {
      throw (e instanceof PersistenceRuntimeException ? (PersistenceRuntimeException) e
                                                      : new PersistenceRuntimeException(e));
    }
  }
  /**
   * Gets (and initializes, if necessary) the eReserves entry pattern used to determine whether a
   * path represents an eReserves entry.
   *
   * @return  eReserves entry pattern.
   */
  private static Pattern getEReservesEntryPattern()
  {
    if (E_RESERVES_ENTRY_PATTERN == null)
    {
      String nameRegexp = "[^/]+";
      String regexStrong = "^" + Pattern.quote(BridelinData.getEReservesDirName()) + "/"
                           + nameRegexp + "$";
      E_RESERVES_ENTRY_PATTERN = Pattern.compile(regexStrong);
    }

    return E_RESERVES_ENTRY_PATTERN;
  }
}
