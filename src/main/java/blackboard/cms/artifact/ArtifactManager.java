package blackboard.cms.artifact;

import blackboard.platform.contentsystem.data.SimpleCSItem;
import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.contentsystem.data.artifact.ArtifactType;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Saves, reads and resolves reusable artifacts: HTML files in the content system that other
 * content embeds by the token "@X@artifact_&lt;entry id&gt;@X@".
 */
public interface ArtifactManager
{
  /**
   * An embed token in tool content. Group 1 is the artifact's entry id. The token may carry a
   * parent part after the id, as insertParentIdTokenToArtifact adds it:
   * "@X@artifact_12_1@X@" and "@X@artifact_12_1/pid-5-dt-content-rid-12_1@X@" both give "12_1".
   */
  Pattern TOOLS_ARTIFACT_PATTERN = Pattern.compile("@X@artifact_([^@/\\s]+)(?:/[^@\\s]*)?@X@");

  /**
   * Saves the artifact as the current user; returns the entry id, or "" when nothing was saved.
   */
  String save(BaseArtifact artifact) throws SaveArtifactException, CircularReferenceException, Exception;

  BaseArtifact getFormattedArtifactById(String strEntryId, boolean bDetailed) throws BridelinException,
      CircularReferenceException, Exception;

  String getResolvedFileContent(String strFilePath) throws BridelinException, CircularReferenceException, Exception;

  String getResolvedFileContent(String strContent, String strFileId) throws BridelinException,
      CircularReferenceException, Exception;

  String getMetadataAttributesContent(String strContent) throws BridelinException, Exception;

  BaseArtifact getArtifactContentForLearningObject(String strToolContent, boolean bDetailed, String parentId)
      throws BridelinException, CircularReferenceException, Exception;

  String getContentForLearningObject(String strToolContent, boolean bDetailed) throws BridelinException,
      CircularReferenceException, Exception;

  /**
   * Saves the artifact and returns its embed token, or "" when nothing was saved.
   */
  String saveArtifactForTools(ArtifactFile artifact) throws BridelinException, SaveArtifactException,
      CircularReferenceException, Exception;

  List<SimpleCSItem> getContentArtifactsByType(String strArtifactType) throws Exception;

  boolean getIsAsArtifact(FileSystemEntry entry);

  ArtifactType getArtifactType(String bridelinId);

  ArtifactType getArtifactType(FileSystemEntry entry);
}
