// Stand-in for the host platform's user session: id, key, hashes, the user it is authenticated as, its global keys and objects, kept in memory.
package blackboard.platform.session;

import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.SessionFolderUtil;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BbSession
{
  public static final DataType DATA_TYPE = new DataType(BbSession.class);

  private final Id _id;
  private final long _bbSessionKey;
  private final String _bbSessionIdMd5;
  private final String _bbSecureSessionIdMd5;
  private volatile Id _userId = Id.UNSET_ID;
  private volatile boolean _authenticated;
  private final Map<String, String> _globalKeys = new ConcurrentHashMap<String, String>();
  private final Map<String, Object> _globalObjects = new ConcurrentHashMap<String, Object>();

  protected BbSession(Id id, long bbSessionKey, String sessionId, String secureSessionId)
  {
    _id = id;
    _bbSessionKey = bbSessionKey;
    _bbSessionIdMd5 = sessionId == null ? null : md5(sessionId);
    _bbSecureSessionIdMd5 = secureSessionId == null ? null : md5(secureSessionId);
  }

  static String md5(String value)
  {
    try
    {
      byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest)
      {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public Id getId()
  {
    return _id;
  }

  /** The session's key; -1 when there is no usable session. */
  public long getBbSessionKey()
  {
    return _bbSessionKey;
  }

  public String getBbSessionIdMd5()
  {
    return _bbSessionIdMd5;
  }

  public String getBbSecureSessionIdMd5()
  {
    return _bbSecureSessionIdMd5;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public boolean isAuthenticated()
  {
    return _authenticated;
  }

  protected void authenticate(User user)
  {
    _userId = user == null ? Id.UNSET_ID : user.getId();
    _authenticated = user != null;
  }

  /** The session's folder below the internal area, e.g. "/sessions/ab/ab12...". */
  public String getWebSessionDirectory() throws FileSystemException
  {
    if (_bbSessionIdMd5 == null)
    {
      throw new FileSystemException("The session has no folder");
    }
    return "/sessions/" + SessionFolderUtil.getSessionSubDirectory(this);
  }

  /** The session's private folder in the content system, made on first use. */
  public ResourceFolder getSessionFolder() throws PersistenceException
  {
    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().getSessionFolder(this);
  }

  public Object getGlobalObject(String key)
  {
    return _globalObjects.get(key);
  }

  public void setGlobalObject(String key, Object value)
  {
    if (value == null)
    {
      _globalObjects.remove(key);
    }
    else
    {
      _globalObjects.put(key, value);
    }
  }

  public void removeGlobalObject(String key)
  {
    _globalObjects.remove(key);
  }

  public String getGlobalKey(String key) throws PersistenceException
  {
    return _globalKeys.get(key);
  }

  /**
   * Values only go into the in-memory map, so the declared PersistenceException is never thrown
   * here, whereas the host keeps session keys in its database, where saving can fail.
   */
  public void setGlobalKey(String key, String value) throws PersistenceException
  {
    if (value == null)
    {
      _globalKeys.remove(key);
    }
    else
    {
      _globalKeys.put(key, value);
    }
  }

  public void removeGlobalKey(String key) throws PersistenceException
  {
    _globalKeys.remove(key);
  }
}
