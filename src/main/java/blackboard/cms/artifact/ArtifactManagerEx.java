package blackboard.cms.artifact;

import blackboard.data.user.User;
import blackboard.platform.contentsystem.data.artifact.ArtifactFile;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * The artifact manager's calls that run in a storage context the caller holds.
 */
public interface ArtifactManagerEx extends ArtifactManager
{
  String save(BaseArtifact artifact, User user, Context context) throws SaveArtifactException,
      CircularReferenceException, Exception;

  /**
   * Throws unless the user may add content to the folder; an empty path passes.
   */
  void verifyFilePath(String strPath, Context ctx) throws SaveArtifactException;

  BaseArtifact getFormattedArtifactById(String strEntryId, boolean bDetailed, Context context) throws BridelinException,
      CircularReferenceException, Exception;

  String getResolvedFileContent(String strFilePath, Context context) throws BridelinException,
      CircularReferenceException, Exception;

  String getResolvedFileContent(String strContent, String strFileId, Context context) throws BridelinException,
      CircularReferenceException, Exception;

  String getContentForLearningObject(String strToolContent, boolean bDetailed, Context context)
      throws BridelinException, CircularReferenceException, Exception;

  String saveArtifactForTools(ArtifactFile artifact, Context context) throws BridelinException, SaveArtifactException,
      CircularReferenceException, Exception;

  /**
   * Lets this instance save artifacts even where the content system does not allow artifact files.
   */
  void overrideCanSaveArtifact();
}
