// Stand-in for the host platform's session folder helper: where a session's private folder lies in the content system.
package blackboard.platform.filesystem;

import blackboard.platform.session.BbSession;

public final class SessionFolderUtil
{
  /** Root of the session folders; ends with "/". */
  public static final String SESSION_CONTENT_ROOT = "/internal/sessions/";

  private SessionFolderUtil()
  {
  }

  /** "<first two characters of the session hash>/<session hash>" (no leading or trailing slash). */
  public static String getSessionSubDirectory(BbSession session)
  {
    String hash = session.getBbSessionIdMd5();
    if (hash == null)
    {
      throw new IllegalArgumentException("The session has no id");
    }
    return hash.substring(0, 2) + "/" + hash;
  }
}
