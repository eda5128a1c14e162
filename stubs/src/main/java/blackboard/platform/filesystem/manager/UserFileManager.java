// Stand-in for the host platform's user file manager: where a user's avatar images lie (on disk and in the content system).
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;

public class UserFileManager implements FileManager
{
  public static final String AVATAR_ROOT = "/internal/avatar";

  private static String subPath(boolean userUploaded, boolean thumbnail, Id userId)
  {
    return (userUploaded ? "custom" : "system") + "/user" + userId.toExternalString() + (thumbnail ? "/thumbnail" : "");
  }

  /** The avatar folder on disk under the shared content folder. */
  public File getAvatarDirectory(boolean userUploaded, boolean thumbnail, Id userId)
  {
    return new File(new File(ConfigurationServiceFactory.getInstance().getSharedContentDir(), "avatars"),
                    subPath(userUploaded, thumbnail, userId));
  }

  /** The avatar folder's location in the content system. */
  public String getAvatarLocation(boolean userUploaded, boolean thumbnail, Id userId)
  {
    return AVATAR_ROOT + "/" + subPath(userUploaded, thumbnail, userId);
  }
}
