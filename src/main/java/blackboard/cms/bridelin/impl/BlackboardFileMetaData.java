package blackboard.cms.bridelin.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.Property;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Blackboard metadata of one stored entry: the artifact, comment, alignment and inheritance
 * settings kept as properties of the "blackboard.com" namespace. Sets of entry ids are stored as
 * one comma-separated value. Reads and writes go through the thread's storage context.
 */
public class BlackboardFileMetaData
{
  private static final String NAMESPACE = "blackboard.com";

  private static final String ARTIFACT_TYPE = "artifact_type";
  private static final String COMMENT_TYPE = "artifact_comment_type";
  private static final String ARTIFACT_EMBEDDED_CHILDREN = "artifact_embedded_children";
  private static final String ARTIFACT_DIRECTLY_EMBEDDED_CHILDREN = "artifact_directly_embedded_children";
  private static final String ARTIFACT_EMBEDDING_PARENTS = "artifact_embedding_parents";
  private static final String ALIGN_OPTION = "alignment_scope";

  private static final String SEPARATOR = ",";

  /** Which children of a folder a folder setting of versioning applies to. */
  public enum VersioningOption
  {
    allFilesInFolderOnly, allFilesInFolderAndSubfolders
  }

  /** Which children of a folder a folder setting of tracking applies to. */
  public enum TrackingOption
  {
    allFilesInFolderOnly, allFilesInFolderAndSubfolders
  }

  /** Whether an artifact file is locked when it is saved. */
  public enum LockFileOption
  {
    TRUE, FALSE
  }

  /**
   * Which children of a folder an alignment set on the folder reaches: only the files directly in
   * it, or its files and subfolders.
   */
  public enum AlignmentScope
  {
    FILES_IN_FOLDER, FILES_AND_FOLDERS
  }

  private final FileSystemEntry _fse;

  public BlackboardFileMetaData(FileSystemEntry fse)
  {
    _fse = fse;
  }

  public String getEntryId()
  {
    return _fse.getEntryID();
  }

  /**
   * @return the entry's own name, the last segment of its path.
   */
  public String getEntryName()
  {
    String name = _fse.getName();
    int slash = name.lastIndexOf('/');
    return slash >= 0 ? name.substring(slash + 1) : name;
  }

  public String getArtifactType() throws BridelinException
  {
    return getValue(ARTIFACT_TYPE);
  }

  public void setArtifactType(String type) throws BridelinException
  {
    setValue(ARTIFACT_TYPE, type);
  }

  /**
   * @return true if the entry carries an artifact type.
   */
  public boolean getIsArtifact() throws BridelinException
  {
    return StringUtil.notEmpty(getArtifactType());
  }

  public void setCommentType(String commentType) throws BridelinException
  {
    setValue(COMMENT_TYPE, commentType);
  }

  public Set<String> getArtifactEmbeddedChildrenAsSet() throws BridelinException
  {
    return getSet(ARTIFACT_EMBEDDED_CHILDREN);
  }

  public void setArtifactEmbeddedChildren(Collection<String> children) throws BridelinException
  {
    setSet(ARTIFACT_EMBEDDED_CHILDREN, children);
  }

  /**
   * Adds the ids to the embedded children already stored.
   */
  public void addArtifactChildren(Collection<String> children) throws BridelinException
  {
    Set<String> all = getArtifactEmbeddedChildrenAsSet();
    if (all.addAll(children))
    {
      setArtifactEmbeddedChildren(all);
    }
  }

  public Set<String> getArtifactDirectlyEmbeddedChildrenAsSet() throws BridelinException
  {
    return getSet(ARTIFACT_DIRECTLY_EMBEDDED_CHILDREN);
  }

  public void setArtifactDirectlyEmbeddedChildren(Collection<String> children) throws BridelinException
  {
    setSet(ARTIFACT_DIRECTLY_EMBEDDED_CHILDREN, children);
  }

  public Set<String> getArtifactEmbeddingParentsAsSet() throws BridelinException
  {
    return getSet(ARTIFACT_EMBEDDING_PARENTS);
  }

  public void setArtifactEmbeddingParents(Collection<String> parents) throws BridelinException
  {
    setSet(ARTIFACT_EMBEDDING_PARENTS, parents);
  }

  /**
   * Adds the ids to the embedding parents already stored.
   */
  public void addArtifactParents(Collection<String> parents) throws BridelinException
  {
    Set<String> all = getArtifactEmbeddingParentsAsSet();
    if (all.addAll(parents))
    {
      setArtifactEmbeddingParents(all);
    }
  }

  /**
   * @return the alignment scope stored on the entry; FILES_IN_FOLDER when none or an unknown one
   *         is stored.
   */
  public AlignmentScope getAlignOption() throws BridelinException
  {
    String value = getValue(ALIGN_OPTION);
    if (StringUtil.notEmpty(value))
    {
      for (AlignmentScope scope : AlignmentScope.values())
      {
        if (scope.name().equals(value))
        {
          return scope;
        }
      }
    }
    return AlignmentScope.FILES_IN_FOLDER;
  }

  public void setAlignOption(AlignmentScope scope) throws BridelinException
  {
    setValue(ALIGN_OPTION, scope == null ? null : scope.name());
  }

  private String getValue(String key) throws BridelinException
  {
    Property prop = BridelinUtil.getBridelinProperty(NAMESPACE, key, _fse, getContext());
    return prop == null ? null : prop.getValue();
  }

  /**
   * An empty value is stored as an empty string when the property exists and is not created when
   * it does not.
   */
  private void setValue(String key, String value) throws BridelinException
  {
    BridelinUtil.setBridelinProperty(NAMESPACE, key, value == null ? "" : value, _fse, getContext());
  }

  private Set<String> getSet(String key) throws BridelinException
  {
    Set<String> result = new LinkedHashSet<String>();
    String value = getValue(key);
    if (StringUtil.notEmpty(value))
    {
      for (String id : value.split(SEPARATOR))
      {
        if (StringUtil.notEmpty(id.trim()))
        {
          result.add(id.trim());
        }
      }
    }
    return result;
  }

  private void setSet(String key, Collection<String> ids) throws BridelinException
  {
    StringBuilder sb = new StringBuilder();
    if (ids != null)
    {
      for (String id : new LinkedHashSet<String>(ids))
      {
        if (StringUtil.notEmpty(id))
        {
          if (sb.length() > 0)
          {
            sb.append(SEPARATOR);
          }
          sb.append(id);
        }
      }
    }
    setValue(key, sb.toString());
  }

  /**
   * The context already on the thread, whatever its user, so the metadata is read and written in
   * the caller's transaction; a new thread context only when there is none.
   */
  private static Context getContext()
  {
    Context ctx = BridelinContextUtil.getCachedBridelinContext();
    return ctx != null ? ctx : BridelinContextUtil.getContext();
  }
}
