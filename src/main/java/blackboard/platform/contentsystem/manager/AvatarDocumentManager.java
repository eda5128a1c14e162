/*
 * Declares storage of avatar files addressed by a pair of MyPlacesUtil.AvatarType and user id:
 * creating one from an input stream, loading it, testing whether it exists and removing it. Every
 * operation takes that same pair and may throw PersistenceException.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.user.MyPlacesUtil;
import java.io.InputStream;

/**
 * Avatar images of users.
 */
public interface AvatarDocumentManager
{
  ResourceFile createFile(MyPlacesUtil.AvatarType type, Id userId, String fileName, InputStream iStream) throws PersistenceException;

  ResourceFile loadAvatarFile(MyPlacesUtil.AvatarType type, Id userId) throws PersistenceException;

  boolean resourceExists(MyPlacesUtil.AvatarType type, Id userId) throws PersistenceException;

  void removeResource(MyPlacesUtil.AvatarType type, Id userId) throws PersistenceException;
}
