package blackboard.cms.artifact.impl;

import blackboard.cms.access.ObjectAvailableManager;
import blackboard.cms.artifact.ArtifactManagerEx;
import blackboard.cms.artifact.BaseArtifact;
import blackboard.cms.artifact.CircularReferenceException;
import blackboard.cms.artifact.SaveArtifactException;
import blackboard.cms.filesystem.CSItem;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.metadata.CSFormManagerFactory;
import blackboard.cms.metadata.MetadataManagerFactory;
import blackboard.cms.metadata.XythosMetadata;
import blackboard.cms.platform.contentsystem.data.ContentSystemResourceURL;
import blackboard.cms.platform.contentsystem.search.CriterionSearchUtil;
import blackboard.cms.util.BbPrincipalUtil;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BlackboardFileMetaData;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.security.FileSystemGrantAllSecurityManager;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.IdWrapper;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.SimpleCSItem;
import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.contentsystem.data.artifact.ArtifactType;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.service.FieldDbLoader;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.form.IViewableElement;
import blackboard.servlet.form.struts.UIFormMarshaller;
import blackboard.util.ArtifactUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalBase;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.QuotaExceededException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An implementation class for ArtifactManager.
 * <p>
 * 
 * The reference to the artifact content will be saved, updated, validated, removed, etc and cached in this
 * implementation class. However, this implementation does not manage for the content resolution even it contains
 * cached contents of artifacts. Artifact content source integration/resolution should be done by the caller/consumer
 * when needed.
 * <P>
 * 
 */
public class ArtifactManagerImpl implements ArtifactManagerEx
{
  /**
   * This matches an anchor whose attributes contain "bbcswebdav" followed by "/xid-", word
   * characters and a closing double quote. Group 1 is the "/xid-..." part. For example, <a
   * href="/bbcswebdav/xid-123_1">x</a> yields "/xid-123_1". Matching ignores case.
   */
  private static final Pattern BRIDELIN_ID_URL_PATTERN = Pattern.compile("<\\s*a\\s*[^>]+bbcswebdav(/xid-\\w+)\"[^<]+</a>", Pattern.CASE_INSENSITIVE);

  /* entryIds of the artifacts directly embedded in the current artifact */
  private final Set<String> _currentEmbeddedFileIds = new HashSet<>();
  /*
   * all direct and indirect embedded children fileIds for the current artifact.
   */
  private final Set<String> _children = new HashSet<>();
  /**
   * These collections hold state for one save call only, and reset() clears them before and after
   * it. Two saves must not run on one instance at the same time.
   */
  private final Map<String, BlackboardFileMetaData> _cachedFiles = new HashMap<>();
  /*
   * As the new embedded files and none-artifact embedded files are not saved in the embeddedChildrenFileIds on the
   * BlackboardFileMetaData until the current artifact is successfully saved to Bridelin, there is no way to use the
   * embeddedChildrenFileIds to find out the immediate embedded children. For convenience, here saves all the immediate
   * children for each cached parent.
   */
  private final Map<String, Set<String>> _cachedImmediateChildrenList = new HashMap<>();
  /*
   * Saves the latest embedded children fileIds of each embedded file that is removed from current cached artifact and
   * will no longer be their child. This will save a lot time for not having to read from Bridelin every time when needed.
   * This will be different than _cachedImmediateChildrenList when the removed embedded files have embedded children
   * themselves.
   */
  private final Map<String, Set<String>> _cachedNewChildren = new HashMap<>();
  /**
   * This maps a parent entryId to its recomputed children and is written in Step A of
   * processRemovedChildren(). The current artifact is never put here.
   */
  private final Map<String, Set<String>> _parentIdToChildListToUpdate = new HashMap<>();
  /**
   * This maps a child entryId to its reduced parent set and is written in Step B.
   * getParentsSetFromCache() reads it first so that edits build on each other.
   */
  private final Map<String, Set<String>> _childIdToParentListToUpdate = new HashMap<>();

  /**
   * These fields are not final because initAndValidateEmbeddedRelationship() replaces them with
   * sets read from metadata.
   */
  private Set<String> _removedEmbeddedFileIds = new HashSet<>();
  private Set<String> _originalChildrenIds = new HashSet<>();
  private Set<String> _parents = new HashSet<>();
  // fileId for the current artifact, null if the artifact has not been saved yet.
  private String _currentFileId;
  
  /* allows saving artifacts even if the content system does not allow it */
  private boolean _overrideCanSaveArtifacts = false;

  public ArtifactManagerImpl()
  {
  }

  /**
   * See @ArtifactManagerEx#save(blackboard.cms.artifact.BaseArtifact) for general comments.
   * <p>
   * 
   * @return the fileID for the current artifact
   */
  @Override
  public String save(final BaseArtifact artifact) throws SaveArtifactException, CircularReferenceException, Exception
  {
    // ctx is declared outside the try so the finally block can release it even when getContext()
    // throws.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      return save(artifact, getCurrentLoggedInUser(), ctx);
    }
    catch (Exception e)
    {
      String msg = "Error occurred while saving Artifact: " + artifact.getName();
      LogServiceFactory.getInstance().logError(msg, e);
      throw e;
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * See @ArtifactManagerEx#save(blackboard.cms.artifact.BaseArtifact, blackboard.data.user.User, Context) for general
   * comments.
   * <p>
   * 
   * @return the fileID for the current artifact
   */
  @Override
  public String save(final BaseArtifact artifact, final User user, final Context context) throws SaveArtifactException, CircularReferenceException, Exception
  {
    // overrideCanSaveArtifact() lets this instance save even when the content system disallows
    // artifact files.
    boolean canSaveArtifacts = ContentSystemServiceExFactory.getInstance().canSaveArtifactFiles() || _overrideCanSaveArtifacts;
    String strFileId = "";

    // Invalid input and disabled saving are not errors. An empty string is returned, and
    // saveArtifactForTools() passes it on as "".
    if (artifact == null || user == null || !canSaveArtifacts)
    {
      String msg = "Failed to store artifact because of invalid input/settings.";
      LogServiceFactory.getInstance().logWarning("Failed to store artifact because of invalid input/settings.");
      return strFileId;
    }

    /* reset the stored property values */
    reset();

    // The steps below must run in this order. Step 2 throws CircularReferenceException before Step
    // 3 writes anything to Bridelin. Step 4 sets _currentFileId and caches the saved file, and Step
    // 5 depends on both.
    try
    {
      /* verify file path */
      verifyFilePath(artifact.getPath(), context);

      final String formattedContent = artifact.getContent();

      /* Step 1: parse and store the direct children artifact entryIds */
      parseEmbeddedArtifact(formattedContent, _currentEmbeddedFileIds);

      /*
       * Step 2: initialize all relationship info for the current embedded children and validate circular reference
       */
      initAndValidateEmbeddedRelationship(artifact.getEntryId(), context);

      /* Step 3: save formatted content into Bridelin file system */
      final FileSystemFile fileSystemFile = saveFile(formattedContent, artifact, user, context);

      /* Step 4: set properties for the new/existing file entry */
      setArtifactProperties(fileSystemFile, artifact);

      /* Step 5: update parents/children relationship */
      updateParentsChildrenRelationship(context);

      strFileId = _currentFileId;
    }
    catch (DuplicateEntryException dee)
    {
      // Bridelin failures are mapped to SaveArtifactException types. Only the quota case carries a
      // localized message.
      throw new SaveArtifactException(SaveArtifactException.Type.DUPLICATE_NAME, dee);
    }
    catch (EntryLockedException ele)
    {
      throw new SaveArtifactException(SaveArtifactException.Type.ENTRY_LOCKED, ele);
    }
    catch (InvalidEntryNameException iene)
    {
      throw new SaveArtifactException(SaveArtifactException.Type.INVALID_STRING_IN_NAME, iene);
    }
    catch (QuotaExceededException qee)
    {
      String msg = LocalizationUtil.getBundleString("cs_errors", "QUOTA_EXCEEDED_ERROR");
      throw new SaveArtifactException(SaveArtifactException.Type.QUOTA_EXCEEDED_ERROR, msg, qee);
    }
    catch (Exception e)
    {
      // Any other exception is rethrown unchanged.
      throw e;
    }
    finally
    {
      // The per-save state is cleared whether the save succeeds or fails. The result is copied
      // into strFileId before this point.
      reset();
    }

    // This is the entry id of the new or existing file.
    return strFileId;
  }

  /**
   * Verifies that the user is allowed to modify the BRIDELIN repository location that is given.
   * 
   * @param strPath
   *          The folder path to verify.
   * @param ctx
   *          The current context
   * @throws SaveArtifactException
   */
  @Override
  public void verifyFilePath(String strPath, Context ctx) throws SaveArtifactException
  {
    // An empty path skips both permission checks.
    if (StringUtil.notEmpty(strPath))
    {
      // Verify the user has permission to add content in the specified Content Collection area
      if (!ContentAreaUtil.canAddContentToContentArea(strPath))
        throw new SaveArtifactException(SaveArtifactException.Type.NOT_ALLOWED_TO_ADD_TO_CONTENT_AREA);

      try
      {
        // Any lookup failure, and the write-permission failure thrown just below, are caught by
        // the same handler. Callers therefore always see INSUFFICIENT_PERMISSION with a cause. The
        // content-area check above stays a separate type.
        FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(strPath, ctx);
        if (!ctx.isEntryWriteable(entry))
          throw new SaveArtifactException(SaveArtifactException.Type.INSUFFICIENT_PERMISSION);
      }
      catch (Exception xe)
      {
        throw new SaveArtifactException(SaveArtifactException.Type.INSUFFICIENT_PERMISSION, xe);
      }
    }
  }

  /**
   * Updates parents/children relationship for added/removed embedded children.
   * 
   * @param context
   *          The current Bridelin context
   * @throws BridelinException
   */
  private void updateParentsChildrenRelationship(Context context) throws BridelinException
  {
    /* process newly added embedded children and update the relationship */
    processAddedChildren(context);

    /* process removed embedded children and update the relationship */
    processRemovedChildren(context);
  }

  /**
   * Processes newly added embedded children, and update the relationship info. At this point, _children and
   * _currentFileId have been set, and the current artifact has been saved.
   * 
   * @param context
   *          The current Bridelin context
   * @throws BridelinException
   */
  private void processAddedChildren(Context context) throws BridelinException
  {
    // New descendants are all the direct and indirect children minus those stored before this
    // save. For example, B has the parent A and now embeds C, which itself embeds D. Then
    // _children is {C, D} and the original set is {}. C and D get the parents {A, B}, and A gets
    // the children {C, D}.
    if (_children != null && _children.size() > 0 && StringUtil.notEmpty(_currentFileId))
    {
      Set<String> newChildren = new HashSet<String>(_children);
      // get the newly added embedded children by removing the original children
      newChildren.removeAll(_originalChildrenIds);

      if (newChildren.size() > 0)
      {
        // _parents already holds the current id for an existing artifact. For a new artifact it is
        // empty after reset(), so this add is what records the current file as a parent of its new
        // children.
        _parents.add(_currentFileId);

        // update the parents list for the newly added embedded children
        for (String strChildId : newChildren)
        {
          BlackboardFileMetaData child = getFileByEntryIdWithCaching(strChildId, context);
          if (child != null)
          {
            child.addArtifactParents(_parents);
          }
        }

        // The current artifact is taken out again so the loop below touches only real ancestors.
        // The current file's own children list was already written in setArtifactProperties().
        _parents.remove(_currentFileId);

        for (String strParentId : _parents)
        {
          BlackboardFileMetaData parent = getFileByEntryIdWithCaching(strParentId, context);
          if (parent != null)
          {
            parent.addArtifactChildren(newChildren);
          }
        }
      }
    }
  }

  /**
   * Processes removed embedded children, and update the relationship info. At this point, _children and
   * _currentFileId have been set, and the current artifact has been saved.
   * 
   * @param context
   *          The current Bridelin context
   * @throws BridelinException
   */
  private void processRemovedChildren(Context context) throws BridelinException
  {
    // This runs only when direct children were dropped. For a new artifact,
    // _removedEmbeddedFileIds is empty after reset(), so nothing happens.
    if (_removedEmbeddedFileIds != null && _removedEmbeddedFileIds.size() > 0 && StringUtil.notEmpty(_currentFileId))
    {
      // update the current artifact itself
      updateRelationshipForRemovedChildren(_originalChildrenIds, _children, _currentFileId, context);

      // remove the current artifact to get the real parent list
      _parents.remove(_currentFileId);

      // delete the children from the removed embedded files and direct/indirect parents
      if (_parents.size() > 0)
      {
        for (String strParentId : _parents)
        {
          BlackboardFileMetaData parentFile = getFileByEntryIdWithCaching(strParentId, context);
          if (parentFile != null)
          {
            // in case parent itself has updated but not saved, then its info hasn't been checking in
            // Bridelin yet. So this step will help retrieve the latest children for the parent, if the parent
            // has deleted any embedded children.
            Set<String> oldChildren = parentFile.getArtifactEmbeddedChildrenAsSet();
            // Descendants are recomputed from _cachedImmediateChildrenList. The current file's
            // entry there was replaced with its new direct children in setArtifactProperties().
            // For example, A embeds B, and B used to embed C but now embeds nothing. A's stored
            // children are {B, C}, but the recomputed set is {B}. So C is removed from A, and A
            // from C's parents.
            Set<String> newChildren = getNewChildren(parentFile, strParentId, context);
            updateRelationshipForRemovedChildren(oldChildren, newChildren, strParentId, context);
          }
        }
      }

      /*
       * Make all the necessary updates.
       */

      // Step A: update the relationship info for all parents of all removed embedded files
      if (_parentIdToChildListToUpdate != null && _parentIdToChildListToUpdate.size() > 0)
      {
        // Step A writes each ancestor once, with its final children set, after every removal has
        // been computed.
        for (Map.Entry<String, Set<String>> entry : _parentIdToChildListToUpdate.entrySet())
        {
          String strParentId = entry.getKey();
          Set<String> childrenSet = entry.getValue();

          BlackboardFileMetaData parentFile = getFileByEntryIdWithCaching(strParentId, context);
          if (parentFile != null)
            parentFile.setArtifactEmbeddedChildren(childrenSet);
        }
      }

      // Step B: update the relationship info for all children of all parents of removed embedded files
      if (_childIdToParentListToUpdate != null && _childIdToParentListToUpdate.size() > 0)
      {
        // Step B writes each affected child's parent set. That set may have lost several parents
        // across the calls above.
        for (Map.Entry<String, Set<String>> entry : _childIdToParentListToUpdate.entrySet())
        {
          String strChildId = entry.getKey();
          Set<String> parentSet = entry.getValue();

          BlackboardFileMetaData childFile = getFileByEntryIdWithCaching(strChildId, context);
          if (childFile != null)
            childFile.setArtifactEmbeddingParents(parentSet);
        }
      }
    }
  }

  /**
   * Returns the latest list of embedded children Ids for the given parent by removing the deleted embedded children.
   * This method recursively updates and caches the _cachedNewChildren for the given parent.
   * 
   * @param parentFile
   *          The parent file we want to retrieve latest children
   * @param strParentId
   *          The Bridelin entryId for the parent file
   * @param context
   *          The current Bridelin context
   * @return the latest list of embedded children Ids for the given parent by removing the deleted embedded children
   * @throws BridelinException
   */
  private Set<String> getNewChildren(BlackboardFileMetaData parentFile, String strParentId, Context context) throws BridelinException
  {
    Set<String> newChildren = new HashSet<String>();

    if (parentFile != null && StringUtil.notEmpty(strParentId))
    {
      /* check if it already exists from local cached list */
      if (_cachedNewChildren.containsKey(strParentId))
      {
        // A cached result is reused for the rest of this save, so a parent reached through several
        // branches is expanded once.
        newChildren = _cachedNewChildren.get(strParentId);
      }
      else
      {
        Set<String> childrenOfChild = new HashSet<String>();
        newChildren = getImmediateChildrenSet(parentFile, strParentId);

        if (newChildren != null && newChildren.size() > 0)
        {
          for (String strChildId : newChildren)
          {
            BlackboardFileMetaData childFile = getFileByEntryIdWithCaching(strChildId, context);
            if (childFile != null)
            {
              // The recursion keeps no visited set, and a result is cached only after its children
              // return. It ends only because the stored embedding graph has no cycles, which
              // save() rejects.
              Set<String> childrenList = getNewChildren(childFile, strChildId, context);
              if (childrenList.size() > 0)
                childrenOfChild.addAll(childrenList);
            }
          }

          if (childrenOfChild.size() > 0)
            newChildren.addAll(childrenOfChild);
        }

        /* add it to cache list */
        _cachedNewChildren.put(strParentId, newChildren);
      }
    }

    return newChildren;
  }

  /**
   * Updates the relationship for a given parent and removed embedded children. The removed embedded children and their
   * contained embedded children will be updated with correct parent list.
   * 
   * @param originalChildren
   *          original children list for the parent
   * @param newChildren
   *          new/latest children list for the given parent
   * @param strParentId
   *          The Bridelin entryId for the parent file
   * @param context
   *          The current Bridelin context
   * @throws BridelinException
   */
  private void updateRelationshipForRemovedChildren(Set<String> originalChildren, Set<String> newChildren, String strParentId, Context context) throws BridelinException
  {
    // originalChildren must not be null, and it is changed in place. On return it holds only the
    // ids that were removed.
    if (StringUtil.notEmpty(strParentId) && originalChildren.size() > 0)
    {
      // calculate the removed embedded files
      originalChildren.removeAll(newChildren);

      if (originalChildren.size() > 0)
      {
        // put the new children set of the given parent into the _parentIdToChildListToUpdate list
        // as this parent needs to be updated to remove the originalChildren from its embedded children list
        if (!strParentId.equals(_currentFileId))
          _parentIdToChildListToUpdate.put(strParentId, newChildren);

        // update all children of these removed embedded files
        for (String strChildId : originalChildren)
        {
          BlackboardFileMetaData childOfEmbeddedFile = getFileByEntryIdWithCaching(strChildId, context);
          if (childOfEmbeddedFile != null)
          {
            // if the child of this parent is still a child of any other file
            // then we must update that file for the new parent list and put it into a list for later updates.
            Set<String> parentsOfChild = getParentsSetFromCache(childOfEmbeddedFile, strChildId);
            // Only children that still list this parent are updated.
            if (parentsOfChild != null && parentsOfChild.size() > 0 && parentsOfChild.contains(strParentId))
            {
              // When the child is already in _childIdToParentListToUpdate, this edits that same
              // set, so removals from several parents accumulate. For example, C has the parents
              // {A, B}. After being removed under B and then under A, C is written once with {}.
              parentsOfChild.remove(strParentId);
              // add this childOfEmbeddedFile with the updated embedded parents into _childIdToParentListToUpdate
              // later on to update its relationship info on Bridelin.
              _childIdToParentListToUpdate.put(strChildId, parentsOfChild);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the parent set from the cached list if it exists, otherwise, return the one from current childFile object.
   * 
   * @param childFile
   *          The child file we want to return
   * @param strChildId
   *          The Bridelin entryId for the child file
   * @return the parent set from the cached list if it exists, otherwise, return the one from current childFile object
   * @throws BridelinException
   */
  private Set<String> getParentsSetFromCache(BlackboardFileMetaData childFile, String strChildId) throws BridelinException
  {
    // This returns null for a missing file or an empty id.
    if (childFile != null && StringUtil.notEmpty(strChildId))
    {
      /* check if it already exists from local cached list */
      if (!_childIdToParentListToUpdate.containsKey(strChildId))
      {
        return childFile.getArtifactEmbeddingParentsAsSet();
      }
      else
      {
        return _childIdToParentListToUpdate.get(strChildId);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Gets a set of immediate children for a given parent set from a existing cached list or it retrieves them from
   * Bridelin, and cache the set for later usage.
   * 
   * @param parentFile
   *          The parent file we want to retrieve immediate children
   * @param strParentId
   *          The Bridelin entryId for the parent file
   * @return a set of immediate children for the given parent
   * @throws BridelinException
   */
  private Set<String> getImmediateChildrenSet(BlackboardFileMetaData parentFile, String strParentId) throws BridelinException
  {
    // The first lookup per parent is cached for the rest of this save. Missing input gives an
    // empty set.
    Set<String> result = new HashSet<>();

    if (StringUtil.notEmpty(strParentId) && parentFile != null)
    {
      if (!_cachedImmediateChildrenList.containsKey(strParentId))
      {
        result = parentFile.getArtifactDirectlyEmbeddedChildrenAsSet();
        _cachedImmediateChildrenList.put(strParentId, result);
      }
      else
      {
        result = _cachedImmediateChildrenList.get(strParentId);
      }
    }
    return result;
  }

  /**
   * Initializes and validates the relationship info for the current embedded children. When a embedded parent artifact
   * is updated, then all its embedded children files will be re-validated.
   * <ul>
   * <li>Checks circular reference for current embedded children</li>
   * <li>Gets the list of embedded children of all current embedded children files</li>
   * <li>Gets the list of parents of the current artifact</li>
   * <li>Gets the original embedded children of the current artifact and those that have been removed</li>
   * </ul>
   * 
   * @param strEntryId
   *          The Bridelin entryId for the updated artifact, or null/empty if it's a new artifact
   * @param context
   *          The current Bridelin context
   * @throws BridelinException
   * @throws CircularReferenceException
   */
  private void initAndValidateEmbeddedRelationship(String strEntryId, Context context) throws BridelinException, CircularReferenceException
  {
    if (StringUtil.notEmpty(strEntryId))
    {
      BlackboardFileMetaData file = getFileByEntryIdWithCaching(strEntryId, context);

      if (file != null)
      {
        /* get parents specified by artifact_parents */
        _parents = file.getArtifactEmbeddingParentsAsSet();
        // add itself into the parents list
        _parents.add(strEntryId);

        // These are the direct and indirect children as stored before this save. The direct
        // children still embedded are removed from the next set to give those that were dropped.
        _originalChildrenIds = file.getArtifactEmbeddedChildrenAsSet();
        _removedEmbeddedFileIds = file.getArtifactDirectlyEmbeddedChildrenAsSet();

        // When nothing is embedded any more, every stored direct child counts as removed.
        if (_removedEmbeddedFileIds.size() > 0 && _currentEmbeddedFileIds.size() > 0)
          _removedEmbeddedFileIds.removeAll(_currentEmbeddedFileIds);

        if (_currentEmbeddedFileIds != null && _currentEmbeddedFileIds.size() > 0)
        {
          boolean hasCircularReference = false;
          String strEmbeddedChildName = null;

          for (String childEntryId : _currentEmbeddedFileIds)
          {
            final BlackboardFileMetaData childArtifact = getFileByEntryIdWithCaching(childEntryId, context);
            // Embedded ids that cannot be loaded are not checked or added to _children, but they
            // stay in _currentEmbeddedFileIds.
            if (childArtifact == null)
              continue;

            // The name is taken before the checks so the exception names the child that closes the
            // loop.
            strEmbeddedChildName = childArtifact.getEntryName();

            if (_parents.contains(childEntryId))
            {
              hasCircularReference = true;
              break;
            }

            Set<String> childrenSet = childArtifact.getArtifactEmbeddedChildrenAsSet();
            if (childrenSet != null && childrenSet.size() > 0)
            {
              // A child whose descendants include an ancestor or the artifact itself would close a
              // loop. For example, A embeds B, and B now embeds C, whose descendants include A.
              if (containsSomeCommonElement(_parents, childrenSet))
              {
                hasCircularReference = true;
                break;
              }
              else
              {
                /*
                 * The parent lists of the children are not updated here; they are updated in one step in
                 * updateParentsChildrenRelationship(), after all children have been processed.
                 */
                _children.addAll(childrenSet);
              }
            }

            _children.add(childEntryId);
          }

          // The loop stops at the first cycle. Nothing has been written yet, and save() clears the
          // collected state in its finally block.
          if (hasCircularReference)
            throw new CircularReferenceException(CircularReferenceException.Type.SAVE, strEmbeddedChildName);
        }
      }
    }
    else
    {
      // A new artifact has no id yet, so nothing can embed it and no cycle check is made. Ids that
      // do not resolve to an artifact are dropped so they are not stored as direct children.
      Set<String> nonArtifactIds = new HashSet<>();

      for (String childEntryId : _currentEmbeddedFileIds)
      {
        final BlackboardFileMetaData childArtifact = getFileByEntryIdWithCaching(childEntryId, context);

        if (childArtifact == null || !childArtifact.getIsArtifact())
        {
          nonArtifactIds.add(childEntryId);
        }
        else
        {
          _children.add(childEntryId);

          Set<String> childrenSet = childArtifact.getArtifactEmbeddedChildrenAsSet();
          /* add all children of this embedded child */
          if (childrenSet != null && childrenSet.size() > 0)
          {
            _children.addAll(childrenSet);
          }
        }
      }

      if (nonArtifactIds.size() > 0)
        _currentEmbeddedFileIds.removeAll(nonArtifactIds);
    }
  }

  /**
   * Parses and collects artifact entryIds from the given sourceFile.
   * 
   * @param sourceFile
   *          The file content that we want to parse for artifact's entryId.
   * @param embeddedArtifactIdList
   *          The collection carrier for a list of parsed artifact entryIds.
   */
  private void parseEmbeddedArtifact(String sourceFile, Set<String> embeddedArtifactIdList)
  {
    // check for the current format
    Matcher targetedMatches = ArtifactUtil.ARTIFACT_PATTERN.matcher(sourceFile);
    boolean bFound = false;

    while (targetedMatches.find())
    {
      bFound = true;

      // In the current format the file id is capture group 3; in the legacy format it is group 2.
      final String strFileId = targetedMatches.group(3);
      addArtifactIdToCollection(strFileId, embeddedArtifactIdList);
    }

    // The legacy format is scanned only when no current-format tag exists. In mixed content only
    // the current-format tags are collected.
    if (!bFound)
    {
      // if the current format is not found, check for the legacy format
      Matcher targetedMatchesLegacy = ArtifactUtil.ARTIFACT_90_ID_PATTERN.matcher(sourceFile);

      while (targetedMatchesLegacy.find())
      {
        final String strFileId = targetedMatchesLegacy.group(2);
        addArtifactIdToCollection(strFileId, embeddedArtifactIdList);
      }
    }
  }

  /**
   * Adds the artifact entryId into the collection list.
   * 
   * @param strFileId
   *          The artifact entryId to be added to the collection
   * @param embeddedArtifactIdList
   *          The collection carrier for a list of parsed artifact entryIds.
   */
  private void addArtifactIdToCollection(final String strFileId, Set<String> embeddedArtifactIdList)
  {
    if (StringUtil.notEmpty(strFileId))
    {
      // Each id is looked up in its own Bridelin context. Ids that are missing or not artifacts are
      // not collected.
      ArtifactType type = getArtifactType(strFileId);
      if (type != null)
        embeddedArtifactIdList.add(strFileId);
    }
  }

  /**
   * Parse the vtbeText for any embedded Bridelin Ids.
   * 
   * @param vtbeText
   * @return a list of urls to bridelin files, or null if vtbeText is empty
   */
  public static List<String> getEmbeddedBridelinIdUrls(String vtbeText)
  {
    // This returns null for empty input and an empty list when nothing matches. Duplicate URLs are
    // kept in match order.
    List<String> urls = null;
    if (StringUtil.notEmpty(vtbeText))
    {
      urls = new ArrayList<String>();
      Matcher matcher = BRIDELIN_ID_URL_PATTERN.matcher(vtbeText);
      while (matcher.find())
      {
        String url = matcher.group(1);
        urls.add(url);
      }
    }

    return urls;
  }

  /**
   * Checks if there is at least one common element between the two given sets.
   * 
   * @param parents
   *          one set to be checked for overlap - parent list
   * @param children
   *          another set to be checked for overlap - children list
   * 
   * @return true if at least one overlap, otherwise, false will be returned.
   */
  private boolean containsSomeCommonElement(Set<String> parents, Set<String> children)
  {
    boolean containsCommonElements = false;

    if (CollectionUtils.notEmpty(parents) && CollectionUtils.notEmpty(children))
    {
      // The set is copied so the caller's parent set is not changed. removeAll returns true when
      // at least one element is shared.
      Set<String> copyOfParents = new HashSet<String>(parents);
      if (copyOfParents.removeAll(children))
      {
        containsCommonElements = true;
      }
    }

    return containsCommonElements;
  }

  /**
   * Saves the given artifact content to the file system for both new or existing artifact.
   * 
   * @param formattedContent
   *          The file content of the artifact
   * @param artifact
   *          The artifact object we want to save the content. If the entryId of this artifact is null/empty, then it's
   *          a new artifact.
   * @param user
   *          The current logged in user
   * @return Returns the FileSystemFile object if it's successfully saved, otherwise, null will be returned.
   * @throws BridelinException
   * @throws UnsupportedEncodingException
   * @throws Exception
   */
  private FileSystemFile saveFile(String formattedContent, BaseArtifact artifact, User user, Context context) throws BridelinException, UnsupportedEncodingException, Exception
  {
    // The request-URL stub token becomes "/" before the content is compared and stored.
    if (StringUtil.notEmpty(formattedContent))
      formattedContent = formattedContent.replace("@X@EmbeddedFile.requestUrlStub@X@", "/");

    FileSystemFile fileSystemFile = null;

    if (artifact != null && user != null)
    {
      final String currentFileName;
      String currentFileContent = "";
      // Illegal characters are stripped and ".html" is appended. The name is written back so the
      // caller sees the stored name. For example, "Intro" becomes "Intro.html". The suffix check
      // is case-sensitive, so "Intro.HTML" becomes "Intro.HTML.html".
      String strNewName = BridelinUtil.removeIllegalFilenameChars(artifact.getName());

      if (StringUtil.notEmpty(strNewName) && !strNewName.endsWith(".html"))
        strNewName += ".html";
      artifact.setName(strNewName);

      if (StringUtil.notEmpty(artifact.getEntryId()))
      {
        fileSystemFile = getFileSystemFile(artifact.getEntryId(), context);

        if (fileSystemFile != null)
        {
          currentFileName = FileSystemUtil.getBaseName(fileSystemFile.getName());
          currentFileContent = getFileContent(fileSystemFile, context);

          // A rename moves the file within its own parent folder.
          if (StringUtil.notEmpty(strNewName) && !StringUtil.isEqual(strNewName, currentFileName))
            fileSystemFile.move(FileSystemUtil.getParentFullName(fileSystemFile.getName()), strNewName, false);
        }
      }

      // An existing file whose content equals the new content is not rewritten and is returned as
      // it is. An entry id that no longer resolves leads to a new file at the artifact's path.
      if (fileSystemFile == null || !StringUtil.isEqual(currentFileContent, formattedContent))
      {
        /* create a file with the new content */
        final CreateFileData createFileData;
        String strOwnerId = BlackboardUser.bbUserIdToBridelinPrincipalID(user.getId());

        // For /html
        String strMimeType = "text/html;charset=UTF-8";

        // The bytes are encoded as UTF-8 to match the charset declared in the MIME type.
        InputStream is = new ByteArrayInputStream(formattedContent.getBytes("UTF-8"));
        createFileData = new CreateFileData(BridelinContextUtil.getVirtualServer(), artifact.getPath(), strNewName, strMimeType, strOwnerId, is);

        // Rewriting an existing file always sets the overwrite flag. A new artifact sets it only
        // when the caller asked to overwrite a file of the same name.
        if (artifact.isOverwriteIfSameName() || fileSystemFile != null)
          createFileData.setOverwriteFlag(true);

        // create and save the file system file
        fileSystemFile = FileSystem.createFile(createFileData, context);
      }
    }

    return fileSystemFile;
  }

  /**
   * Sets the properties for the artifact and embedded children list. At this point, _children has been set and the
   * file has been saved to Bridelin.
   * 
   * @param fileSystemFile
   *          represents the current artifact with properties needs to be set
   * @param artifact
   *          The BaseArtifact object we wants to set properties from
   * @throws BridelinException
   */
  private void setArtifactProperties(FileSystemFile fileSystemFile, BaseArtifact artifact) throws BridelinException
  {
    if (fileSystemFile != null && artifact != null)
    {
      final BlackboardFileMetaData bfmd = new BlackboardFileMetaData(fileSystemFile);

      bfmd.setArtifactType(artifact.getType());

      if (artifact.getShareComments() != null)
        bfmd.setCommentType(artifact.getShareCommentsAsString());

      if (artifact.getEnableVersioning() != null)
        fileSystemFile.setFileRevisionable(Boolean.valueOf(artifact.getEnableVersioning()));

      if (artifact.getEnableTracking() != null)
        fileSystemFile.setFileLogging(Boolean.valueOf(artifact.getEnableTracking()));

      // An existing lock is left in place rather than a second one being taken.
      if (artifact.getLockFile().equals(BlackboardFileMetaData.LockFileOption.TRUE))
      {
        /* lock the file if it is not already locked */
        final LockEntry[] locks = fileSystemFile.getLocks();
        if (locks == null || locks.length == 0)
          fileSystemFile.lock(1, 0);
      }

      if (_currentEmbeddedFileIds != null)
        bfmd.setArtifactDirectlyEmbeddedChildren(_currentEmbeddedFileIds);

      if (_children != null)
      {
        bfmd.setArtifactEmbeddedChildren(_children);
      }

      // Steps 5A and 5B need this id, and save() returns it. Caching the new metadata and direct
      // children makes Step 5 use this save's state instead of re-reading Bridelin.
      _currentFileId = fileSystemFile.getEntryID();
      _cachedFiles.put(_currentFileId, bfmd);
      _cachedImmediateChildrenList.put(_currentFileId, _currentEmbeddedFileIds);
    }
  }

  /**
   * Lookups that return null are not cached, so missing entries are looked up again each time.
   */
  private BlackboardFileMetaData getFileByEntryIdWithCaching(String strEntryId, Context context)
  {
    BlackboardFileMetaData file = null;

    if (StringUtil.notEmpty(strEntryId))
    {
      /* check if it already exists from local cached list */
      file = _cachedFiles.get(strEntryId);

      /* cache the file if not cached yet */
      if (file == null)
      {
        /* load this embedded child artifact */
        file = getFileByEntryIdNoCaching(strEntryId, context);

        if (file != null)
        {
          _cachedFiles.put(strEntryId, file);
        }
      }
    }

    return file;
  }

  private BlackboardFileMetaData getFileByEntryIdNoCaching(String strEntryId, Context context)
  {
    BlackboardFileMetaData file = null;

    if (StringUtil.notEmpty(strEntryId))
    {
      final FileSystemFile fileSystemFile = getFileSystemFile(strEntryId, context);
      if (fileSystemFile != null)
      {
        file = new BlackboardFileMetaData(fileSystemFile);
      }
    }

    return file;
  }

  /**
   * The user comes from the platform request context. When there is no user, save() returns "".
   */
  private User getCurrentLoggedInUser()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    blackboard.platform.context.Context bbCtx = cm.getContext();
    User user = bbCtx.getUser();
    return user;
  }

  /**
   * Resets all the class variables.
   */
  private void reset()
  {
    _currentFileId = null;

    if (_currentEmbeddedFileIds != null)
      _currentEmbeddedFileIds.clear();

    if (_removedEmbeddedFileIds != null)
      _removedEmbeddedFileIds.clear();

    if (_originalChildrenIds != null)
      _originalChildrenIds.clear();

    if (_children != null)
      _children.clear();

    if (_parents != null)
      _parents.clear();

    if (_cachedFiles != null)
      _cachedFiles.clear();

    if (_cachedImmediateChildrenList != null)
      _cachedImmediateChildrenList.clear();

    if (_cachedNewChildren != null)
      _cachedNewChildren.clear();

    if (_parentIdToChildListToUpdate != null)
      _parentIdToChildListToUpdate.clear();

    if (_childIdToParentListToUpdate != null)
      _childIdToParentListToUpdate.clear();
  }

  /**
   * See @ArtifactManagerEx#getFormattedArtifactById(String, boolean) for general comments.
   */
  @Override
  public BaseArtifact getFormattedArtifactById(String strEntryId, boolean bDetailed) throws BridelinException, CircularReferenceException, Exception
  {
    // An empty id returns null without acquiring a context.
    if (StringUtil.notEmpty(strEntryId))
    {
      Context ctx = null;
      try
      {
        ctx = BridelinContextUtil.getContext();
        return getFormattedArtifactById(strEntryId, bDetailed, ctx);
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * See @ArtifactManagerEx#getFormattedArtifactById(String, boolean, Context) for general comments.
   */
  @Override
  public BaseArtifact getFormattedArtifactById(String strEntryId, boolean bDetailed, Context context) throws BridelinException, CircularReferenceException, Exception
  {
    if (StringUtil.notEmpty(strEntryId))
    {
      final FileSystemFile fileSystemFile = getFileSystemFile(strEntryId, context);
      if (fileSystemFile == null)
        return null;

      final BlackboardFileMetaData file = new BlackboardFileMetaData(fileSystemFile);
      final String strName = file.getEntryName();
      final String strArtifactType = file.getArtifactType();
      final String strPath = FileSystemUtil.getParentFullName(fileSystemFile.getName());
      String fileContents = getFileContent(fileSystemFile, context);

      // Resolving embedded artifacts uses the file itself and its stored parents to detect cycles.
      if (StringUtil.notEmpty(fileContents) && bDetailed)
      {
        /* resolve embedded artifact separately */
        fileContents = getResolvedFileContent(fileContents, strEntryId, context);
      }

      return new BaseArtifact(strName, strPath, strArtifactType, fileContents, strEntryId);
    }
    else
    {
      return null;
    }
  }

  /**
   * The whole file is downloaded into memory.
   */
  private String getFileContent(FileSystemFile fileSystemFile, Context context) throws Exception
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try
    {
      BridelinFileSystemUtil.downloadFile(fileSystemFile.getName(), bos, context);
    }
    finally
    {
      bos.close();
    }

    return bos.toString(java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * See @ArtifactManagerEx#getResolvedFileContent(String) for general comments.
   */
  @Override
  public String getResolvedFileContent(String strFilePath) throws BridelinException, CircularReferenceException, Exception
  {
    if (StringUtil.notEmpty(strFilePath))
    {
      Context ctx = null;
      try
      {
        ctx = BridelinContextUtil.getContext();
        return getResolvedFileContent(strFilePath, ctx);
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * See @ArtifactManagerEx#getResolvedFileContent(String, Context) for general comments.
   */
  @Override
  public String getResolvedFileContent(String strFilePath, Context context) throws BridelinException, CircularReferenceException, Exception
  {
    if (StringUtil.notEmpty(strFilePath))
    {
      final FileSystemEntry entry = getFileByFilePath(strFilePath, context);
      if (entry != null)
      {
        final String strFileContent = getContentOfFileSystemEntry(entry, context);
        // The parent set starts with the entry and its stored ancestors. A nested artifact that
        // embeds any of them raises a VIEW CircularReferenceException.
        if (StringUtil.notEmpty(strFileContent))
        {
          /* process embedded artifacts */
          final Set<String> parentIds = new HashSet<String>();

          /* collection the parent list for the current artifact */
          final BlackboardFileMetaData file = new BlackboardFileMetaData(entry);
          parentIds.add(entry.getEntryID());
          final Set<String> parents = file.getArtifactEmbeddingParentsAsSet();
          if (parents != null && parents.size() > 0)
            parentIds.addAll(parents);

          return getResolvedFileContent(strFileContent, parentIds);
        }
      }
    }

    // This returns "" rather than null when the path is not found or the file is empty.
    return "";
  }

  /**
   * See @ArtifactManagerEx#getResolvedFileContent(String, String) for general comments.
   */
  @Override
  public String getResolvedFileContent(String strContent, String strFileId) throws BridelinException, CircularReferenceException, Exception
  {
    // Content with no tag of either format is returned without opening a Bridelin context.
    if (StringUtil.isEmpty(strContent) || 
        !(ArtifactUtil.ARTIFACT_PATTERN.matcher(strContent).find() || ArtifactUtil.ARTIFACT_90_ID_PATTERN.matcher(strContent).find()))
      return strContent;

    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      return getResolvedFileContent(strContent, strFileId, ctx);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * See @ArtifactManagerEx#getResolvedFileContent(String, String, Context) for general comments.
   */
  @Override
  public String getResolvedFileContent(String strContent, String strFileId, Context context) throws BridelinException, CircularReferenceException, Exception
  {
    if (StringUtil.notEmpty(strContent))
    {
      /* process embedded artifacts */
      final Set<String> parentIds = new HashSet<String>();

      // A lookup failure is only logged. Resolution then runs with an empty parent set, so only
      // cycles inside the content itself are detected.
      if (RequestUtil.isNotNull(strFileId))
      {
        try
        {
          final BlackboardFileMetaData file = getFileByEntryIdNoCaching(strFileId, context);
          if (file != null)
          {
            /* populate the parent list for the current artifact if Id is provided */
            parentIds.add(strFileId);
            final Set<String> parents = file.getArtifactEmbeddingParentsAsSet();
            if (parents != null && parents.size() > 0)
              parentIds.addAll(parents);
          }
        }
        catch (Exception e)
        {
          String msg = "Error to find artifact with id: " + strFileId + ", and exception message: " + e.getMessage();
          LogServiceFactory.getInstance().logWarning(msg);
        }
      }

      return getResolvedFileContent(strContent, parentIds);
    }
    else
    {
      return strContent;
    }
  }

  /**
   * Resolves all embedded artifacts within the given strContent string by replacing each embedded artifact tag with the
   * resolved content of the referenced artifact. Nested artifacts are resolved recursively.
   * 
   * @param strContent
   *          The original text file content that needs to be resolved for any embedded artifacts.
   * @param parentIds
   *          The list of parents with the current artifact itself.
   * @return The content with embedded artifacts resolved; tags that cannot be resolved are left unchanged.
   * @throws BridelinException
   * @throws CircularReferenceException
   * @throws Exception
   */
  private String getResolvedFileContent(String strContent, Set<String> parentIds) throws BridelinException, CircularReferenceException, Exception
  {
    // A null parent set is treated as empty.
    if (parentIds == null)
      parentIds = new HashSet<String>();

    // Matcher.appendReplacement is used here with a StringBuffer.
    StringBuffer output = new StringBuffer();
    boolean found = false;

    Matcher targetedMatches = ArtifactUtil.ARTIFACT_PATTERN.matcher(strContent);
    // find all embedded artifact texts for the current file
    while (targetedMatches.find())
    {
      found = true;
      final String strOriginalArtifactTag = targetedMatches.group(1);
      // Group 1 is the tag text to replace and group 3 is the file id. Group 2 is prefixed with
      // "/" to form the request URL used for the availability check.
      final String strUrl = "/" + targetedMatches.group(2);
      final String strFileId = targetedMatches.group(3);
      String replacementValue = targetedMatches.group(0);

      if (StringUtil.notEmpty(strFileId))
      {
        replacementValue = getResolvedFileContent(strOriginalArtifactTag, strUrl, strFileId, replacementValue, parentIds);
      }

      // quoteReplacement keeps "$" and "\" in resolved content literal.
      targetedMatches.appendReplacement(output, Matcher.quoteReplacement(replacementValue));
    }

    // The legacy format is tried only when no current-format tag was found. appendTail also copies
    // the content unchanged when neither format matches.
    if (found)
    {
      targetedMatches.appendTail(output);
    }
    else
    {
      // Legacy format artifacts carry only a fileId and no url; the fileId is used to retrieve the file.
      Matcher targetedMatchesLegacy = ArtifactUtil.ARTIFACT_90_ID_PATTERN.matcher(strContent);

      while (targetedMatchesLegacy.find())
      {
        final String strOriginalArtifactTag = targetedMatchesLegacy.group(1);
        final String strFileId = targetedMatchesLegacy.group(2);
        String replacementValue = targetedMatchesLegacy.group(0);

        if (StringUtil.notEmpty(strFileId))
          replacementValue = getResolvedFileContent(strOriginalArtifactTag, null, strFileId, replacementValue, parentIds);

        targetedMatchesLegacy.appendReplacement(output, Matcher.quoteReplacement(replacementValue));
      }

      targetedMatchesLegacy.appendTail(output);
    }

    return output.toString();
  }

  /**
   * Parses and extracts the actual contents from embedded artifacts and returns a new value for the artifact.
   * Returns original text shown of the artifact if an error occurred.
   * 
   * @param strOriginalArtifactTag
   *          Raw embedded tag for the artifact
   * @param pidUrl
   *          Bridelin url
   * @param strFileId
   *          The fileId of the artifact
   * @param replacementValue
   *          Original text shown for the artifact
   * @param parentIds
   *          The list of parents with the current artifact itself, which is used to validate circular reference.
   * @return new embedded artifact value if found the fileId, and successfully resolved the contents of the Bridelin
   *         object associated with the Id. Otherwise, return original text of the artifact - replacementValue while a
   *         warning or exception message will be logged.
   * @throws BridelinException
   * @throws CircularReferenceException
   * @throws Exception
   */
  private String getResolvedFileContent(String strOriginalArtifactTag, String pidUrl, String strFileId, String replacementValue, Set<String> parentIds) throws BridelinException,
      CircularReferenceException, Exception
  {
    // The default is the unchanged tag text, so tags that cannot be resolved stay as they are.
    String result = replacementValue;

    if (StringUtil.notEmpty(strFileId))
    {
      ResourceFile resourceFile = null;
      boolean getAsAdmin = false;
      try
      {
        if(!StringUtil.isEmpty(pidUrl))
        {
          // When the availability check allows access, the document is loaded with the admin
          // context instead of the caller's. Legacy tags have no URL and always use the caller's
          // context.
          ContentSystemResourceURL cUrl = new ContentSystemResourceURL(pidUrl+strFileId);
          if (ObjectAvailableManager.isAvailable(cUrl).equals(ObjectAvailableManager.Access.Allow))
          {
            getAsAdmin = true;
          }
        }
        
        Resource resource;
        if (getAsAdmin)
        {
          resource = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocumentWithAdminContext(strFileId);        
        }
        else
          resource = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(strFileId);
        
        // Only FILE resources are resolved. Load failures are logged, and the tag is kept.
        if (resource != null && resource.getType().equals(Resource.Type.FILE))
        {
          resourceFile = (ResourceFile) resource;
        }
      }
      catch (Exception e)
      {
        String msg = "Error occurred while loading embedded Content Collection entry with id: " + strFileId;
        LogServiceFactory.getInstance().logWarning(msg, e);
      }

      // A file that is not an artifact leaves the tag unchanged without a warning. A missing file
      // is logged below.
      if (resourceFile != null && resourceFile.getIsAsArtifact())
      {
        // check for circular reference
        if (parentIds.contains(strFileId))
        {
          throw new CircularReferenceException(CircularReferenceException.Type.VIEW, resourceFile.getBaseName());
        }
        else
        {
          // read the file system entry content
          final Reader r = new BufferedReader(new InputStreamReader(resourceFile.getContents(), java.nio.charset.StandardCharsets.UTF_8));
          String strFileContent;
          try
          {
            strFileContent = FileUtilEx.readWholeString(r);
          }
          finally
          {
            IOUtil.silentClose(r);
          }

          if (StringUtil.notEmpty(strFileContent))
          {
            // recursive replacement for nested artifacts
            Set<String> parentsOfCurrentBranch = new HashSet<String>(parentIds);
            parentsOfCurrentBranch.add(strFileId);
            strFileContent = getResolvedFileContent(strFileContent, parentsOfCurrentBranch);

            // escape all tokens if contains "$" or "\" symbols
            String strEscapedOriginalArtifactTag = Pattern.quote(strOriginalArtifactTag);
            String strEscapedFileContent = Matcher.quoteReplacement(strFileContent);
            result = replacementValue.replaceFirst(strEscapedOriginalArtifactTag, strEscapedFileContent);
          }
        }
      }
      else if (resourceFile == null)
      {
        LogServiceFactory.getInstance().logWarning("Invalid embedded Content Collection entry with id: " + strFileId);
      }
    }

    return result;
  }

  private void processMetadataAttributes(ArrayList<String> newId, Matcher targetedMatches, Context ctx) throws Exception
  {
    // Group 2 holds three "#"-separated parts: colon-separated attribute names, a display format
    // and a file request. For example, "title:author#TABULAR#/xid-5_1" gives the attributes
    // [title, author], the format TABULAR and the request "/xid-5_1".
    final String strAttributesAndFormatAndFileId = targetedMatches.group(2);
    String[] attributesAndPrefs = strAttributesAndFormatAndFileId.split("#");
    String[] attributes = attributesAndPrefs[0].split(":");
    String format = attributesAndPrefs[1];
    String fileIdStr = attributesAndPrefs[2];
    StringBuilder sbAppend = new StringBuilder();
    
    if(StringUtil.isEmpty(fileIdStr))
    {
      newId.add(targetedMatches.group(0));
      return;
    }
    
    final FileSystemEntry fse;
    try
    {
      fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(fileIdStr, ctx);
    }
    catch (BridelinException | FileSystemException x)
    {
      // failed to find the constructed url that should point to a file on bridelin. skip it.
      String msg = "Bridelin exception while finding file system entry by constructed url: " + fileIdStr;
      LogServiceFactory.getInstance().logWarning(msg, x);
      newId.add(targetedMatches.group(0));
      return;
    }
    final XythosMetadata value = MetadataManagerFactory.getInstance().load(fse, ctx);

    final List<Form> formList = CSFormManagerFactory.getInstance().loadAvailableFormsByEntityId(fse.getEntryID());
    HashMap<String,Id> attribToFormMap = MetadataManagerFactory.getInstance().getFormAttributeMapping(formList);    

    String displayClass;
    // The format comparison ignores case. Any value other than TABULAR renders linearly.
    if (StringUtil.isEqualIgnoreCase("TABULAR", format))
    {
      displayClass = "md_tabular";
    }
    else
    {
      displayClass = "md_linear";
    }
    
    sbAppend.append(String.format("<div class='%s'>", displayClass));
    
    for (String attr : attributes)
    {
      // Attributes that are not mapped to a form available for this entry are left out of the
      // output.
      if(attribToFormMap.get(attr)==null)
        continue;
      final Id fieldId = Id.generateId(Field.DATA_TYPE, attr);
      final Field field = ((FieldDbLoader) FieldDbLoader.Default.getInstance()).loadById(fieldId);
      final IViewableElement element = (IViewableElement) UIFormMarshaller.getInstance().createElement(field, value, "Metadatapicker");
      sbAppend.append(String.format("<p><span>%s:</span>%s</p>", field.getLabel(), element.getDisplayValue()));
    }
    
    sbAppend.append("</div>");
    newId.add(sbAppend.toString());
  }
  
  /**
   * Replaces the metadata attribute tags in the given content with the rendered metadata values.
   * 
   * @param strContent
   *          The content that may contain metadata attribute tags
   * @return the content with rendered metadata values, or the original content if there is nothing to replace
   * @throws BridelinException
   * @throws Exception
   */
  @Override
  public String getMetadataAttributesContent(String strContent) throws BridelinException, Exception
  {
    // Without the enterprise content system license, the content is returned untouched.
    if (!LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_CONTENT_SYSTEM)) {return strContent;}

    Matcher targetedMatches = ArtifactUtil.METADATA_ARTIFACT_PATTERN.matcher(strContent);

    if(!targetedMatches.find())
    {
      return strContent;
    }

    // The probe find() moved the matcher, so it is reset to render from the first tag.
    targetedMatches.reset();

    ArrayList<String> newId = new ArrayList<String>();
    Context ctx = null;

    try
    {
      ctx = BridelinContextUtil.getContext();
      while (targetedMatches.find())
      {
        processMetadataAttributes(newId,targetedMatches,ctx);
      }
    }
    finally
    {
      // The context is released before the replacement pass, which needs no Bridelin access.
      BridelinContextUtil.releaseContext(ctx);
    }
    // replace each metadata tag, in order, with its rendered value
    final Pattern pattern = ArtifactUtil.METADATA_ARTIFACT_PATTERN;
    final StringBuffer buf = new StringBuffer();
    final Matcher matcher = pattern.matcher(strContent);
    // i walks newId in the order the tags were matched in the loop above.
    int i = 0;
    
    while(matcher.find())
    {
      matcher.appendReplacement(buf, Matcher.quoteReplacement(newId.get(i)));
      i++;
    }
    
    matcher.appendTail(buf);
    return buf.toString();
  }    

  /**
   * Downloads and returns the file content of the given entry. The Bridelin context will be overwritten with the passed
   * in context.
   * 
   * @param entry
   *          The Bridelin entry we want to download contents
   * @param ctx
   *          Bridelin context
   * @return the contents of the entry
   * @throws Exception
   */
  private String getContentOfFileSystemEntry(FileSystemEntry entry, Context ctx) throws Exception
  {
    if (entry != null)
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      try
      {
        // The security manager override is undone in finally, even when the download fails.
        BridelinContextUtil.overrideSecurityManager(ctx);
        BridelinFileSystemUtil.downloadFile(entry.getName(), bos, ctx);
      }
      finally
      {
        BridelinContextUtil.restoreSecurityManager(ctx);
        bos.close();
      }

      return bos.toString(java.nio.charset.StandardCharsets.UTF_8);
    }
    else
    {
      return "";
    }
  }

  private FileSystemEntry getFileByFilePath(String strFilePath, Context ctx)
  {
    if (StringUtil.notEmpty(strFilePath))
    {
      try
      {
        return BridelinFileSystemUtil.findFileSystemEntryByRequest(strFilePath, ctx);
      }
      catch (Exception xe)
      {
        String msg = "Error in finding Bridelin file with file path: " + strFilePath + ", and exception message: ";
        LogServiceFactory.getInstance().logWarning(msg + xe.getMessage());
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  private FileSystemFile getFileSystemFile(String strEntryId, Context context)
  {
    if (StringUtil.notEmpty(strEntryId))
    {
      try
      {
        // A folder entry fails the cast. Like any lookup error, it is logged and returned as null.
        return (FileSystemFile) BridelinFileSystemUtil.findFileSystemEntryByRequest(strEntryId, context);
      }
      catch (Exception xe)
      {
        String msg = "Error in finding Bridelin file with id: " + strEntryId + ", and exception message: ";
        LogServiceFactory.getInstance().logWarning(msg + xe.getMessage());
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Empty or non-matching tool content gives "", which callers treat as "no artifact".
   */
  private String parseToolContentForEntryId(String strToolContent)
  {
    if (StringUtil.notEmpty(strToolContent))
    {
      Matcher targetedMatches = TOOLS_ARTIFACT_PATTERN.matcher(strToolContent);

      /*
       * If the stripped down content does not match the tool pattern, do nothing and return a blank content.
       */
      if (targetedMatches.find())
      {
        return targetedMatches.group(1);
      }
    }

    return "";
  }

  /**
   * See @ArtifactManagerEx#getArtifactContentForLearningObject(String, boolean, String) for general comments.
   */
  @Override
  public BaseArtifact getArtifactContentForLearningObject(String strToolContent, boolean bDetailed, String parentId) throws BridelinException, CircularReferenceException, Exception
  {
    if (StringUtil.notEmpty(strToolContent))
    {
      String strEntryId = parseToolContentForEntryId(strToolContent);

      if (StringUtil.notEmpty(strEntryId))
      {
        Context ctx = null;
        boolean overrideCtx = false;
        try
        {
          ctx = BridelinContextUtil.getContext();
          // The URL has the form "/<parentId>/xid-<entryId>", for example "/p1/xid-5_1". When the
          // URL is available, the grant-all security manager is used for this read. It is restored
          // only if it was installed, before the context is released.
          if (parentId != null)
          {
            // construct the Bridelin url format
            final String url = "/" + parentId + "/xid-" + strEntryId;
            ContentSystemResourceURL curl = new ContentSystemResourceURL(url);
            if (ObjectAvailableManager.isAvailable(curl).equals(ObjectAvailableManager.Access.Allow))
            {
              // can read the artifact;
              BridelinContextUtil.overrideSecurityManager(ctx, FileSystemGrantAllSecurityManager.getInstance());
              overrideCtx = true;
            }
          }

          return getFormattedArtifactById(strEntryId, bDetailed, ctx);

        }
        finally
        {
          if (overrideCtx)
            BridelinContextUtil.restoreSecurityManager(ctx);

          BridelinContextUtil.releaseContext(ctx);
        }
      }
    }

    return null;
  }

  /**
   * See @ArtifactManagerEx#getContentForLearningObject(String, boolean) for general comments.
   */
  @Override
  public String getContentForLearningObject(String strToolContent, boolean bDetailed) throws BridelinException, CircularReferenceException, Exception
  {
    Context ctx = null;

    try
    {
      ctx = BridelinContextUtil.getContext();
      return getContentForLearningObject(strToolContent, bDetailed, ctx);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * See @ArtifactManagerEx#getContentForLearningObject(String, boolean, Context) for general comments.
   */
  @Override
  public String getContentForLearningObject(String strToolContent, boolean bDetailed, Context context) throws BridelinException, CircularReferenceException, Exception
  {
    // A null context or bDetailed == false returns the content unchanged. Resolution starts with
    // no known ancestors.
    if (StringUtil.notEmpty(strToolContent) && context != null)
    {
      /* bDetailed value is only used in regular content area pages */
      if (bDetailed)
      {
        /* process embedded artifacts */
        return getResolvedFileContent(strToolContent, new HashSet<String>());
      }
    }

    return strToolContent;
  }

  /**
   * See @ArtifactManagerEx#saveArtifactForTools(ArtifactFile) for general comments.
   */
  @Override
  public String saveArtifactForTools(ArtifactFile artifact) throws BridelinException, SaveArtifactException, CircularReferenceException, Exception
  {
    Context ctx = null;

    try
    {
      ctx = BridelinContextUtil.getContext();
      return saveArtifactForTools(artifact, ctx);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * See @ArtifactManagerEx#saveArtifactForTools(ArtifactFile, Context) for general comments.
   */
  @Override
  public String saveArtifactForTools(ArtifactFile artifact, Context context) throws BridelinException, SaveArtifactException, CircularReferenceException, Exception
  {
    // A saved artifact becomes an embed tag. For example, the id "12_1" gives
    // "@X@artifact_12_1@X@". A save that returned "" gives "".
    String strArtifactId = save((BaseArtifact) artifact, getCurrentLoggedInUser(), context);

    if (StringUtil.notEmpty(strArtifactId))
      return "@X@artifact_" + strArtifactId + "@X@";
    else
      return "";
  }

  /**
   * See @ArtifactManagerEx#getContentArtifactsByType(String) for general comments.
   */
  @Override
  public List<SimpleCSItem> getContentArtifactsByType(String strArtifactType) throws Exception
  {
    List<SimpleCSItem> result = new ArrayList<SimpleCSItem>();

    // Unknown type names return an empty list without searching.
    if (StringUtil.notEmpty(strArtifactType) 
        && ArtifactType.fromName(strArtifactType) != null)
    {
      Context context = null;

      try
      {
        final Properties props = new Properties();
        String attributeName = "artifact_type";
        props.setProperty(attributeName, strArtifactType);

        context = BridelinContextUtil.getContext();
        final List<FileSystemEntry> allArtifacts = CriterionSearchUtil.searchFileSystem(props, context);
        // Entries the context cannot load are dropped.
        final List<FileSystemEntry> artifacts = filterForReadOnlyContent(allArtifacts, context);

        if (artifacts != null && artifacts.size() > 0)
        {
          for (int i = 0; i < artifacts.size(); i++)
          {
            FileSystemEntry fileSystemFile = (FileSystemEntry) artifacts.get(i);
            BlackboardFileMetaData file = new BlackboardFileMetaData(fileSystemFile);

            /* gather some artifact info to store into a simple file item */
            String strName = file.getEntryName();
            String strId = file.getEntryId();
            String strPath = FileSystemUtil.getParentFullName(fileSystemFile.getName());
            String strSize = BridelinUtil.getPrintableNumberBytes(fileSystemFile.getEntrySize());
            String strAuthors = "";

            /*
             * Retrieving the artifact author can fail, e.g. for a nonexistent user. The failure is logged and
             * rethrown.
             */
            try
            {
              // Failing to resolve one author aborts the whole listing. The outer handler rolls
              // back the context and rethrows.
              strAuthors = getPrincipalDisplayName(context.getContextUser(), fileSystemFile.getCreatedByPrincipalID());
            }
            catch (Exception e)
            {
              LogServiceFactory.getInstance().logWarning("Failed in loading artifact with name: " + e.getMessage());
              throw e;
            }

            SimpleCSItem item = new CSItem(strName, strPath, strId, strAuthors, strSize, strArtifactType, fileSystemFile);
            result.add(item);
          }
        }
      }
      catch (Exception e)
      {
        BridelinContextUtil.rollbackContext(context);
        String msg = "Failed in calling FileSystemSearchUtil.searchFileSystem() for finding artifacts: ";
        LogServiceFactory.getInstance().logWarning(msg + e.getMessage());
        throw e;
      }
      finally
      {
        BridelinContextUtil.releaseContext(context);
      }
    }

    return result;
  }

  /**
   * Filters a list of content artifact file system entries to the entries that can be loaded with the given context.
   * 
   * @param artifactEntries
   * @param ctx
   * @return the entries that can be loaded with the given context
   */
  private List<FileSystemEntry> filterForReadOnlyContent(List<FileSystemEntry> artifactEntries, Context ctx)
  {
    List<FileSystemEntry> filteredList = new ArrayList<FileSystemEntry>();
    if (artifactEntries == null || artifactEntries.size() == 0)
    {
      return filteredList;
    }

    for (FileSystemEntry entry : artifactEntries)
    {
      try
      {
        String entryPath = entry.getName();

        // Only absolute paths starting with "/" are checked. Other entries, and entries whose
        // check throws, are dropped.
        if (!StringUtil.notEmpty(entryPath) || !entryPath.startsWith("/"))
          continue;

        FileSystemEntry readOnlyCheck = BridelinFileSystemUtil.loadFileSystemEntryByRequest(entryPath, ctx);

        // If the readOnlyCheck is null, skip it.
        if (readOnlyCheck != null)
        {
          filteredList.add(entry);
        }

      }
      catch (Exception xe)
      {
        String msg = "A Bridelin error occurred when checking Read permission for the Reusable Object: ";
        LogServiceFactory.getInstance().logWarning(msg + entry.getName() + ". " + xe.getMessage());
      }
    }

    return filteredList;
  }

  /**
   * 
   * @param user
   *          The user whose language is used for the display name
   * @param principalID
   *          The Bridelin principal id
   * @return String representation of the PrincipalBase object
   * @throws BridelinException
   */
  private String getPrincipalDisplayName(UserBase user, String principalID) throws BridelinException
  {
    PrincipalBase principal = PrincipalManager.findPrincipalBase(principalID);

    BundleManager bundleManager = BundleManagerFactory.getInstance();

    // Unknown principals get a fallback name, and the guest principal is shown with the localized
    // SYSTEM_USER label. Others use the display name in the given user's language.
    if (principal == null)
      return BbPrincipalUtil.getPrincipalNameForNonUser(principalID);

    if ("BB:U:guest".equals(principalID))
      return bundleManager.getBundle("cs_errors").getString("SYSTEM_USER");

    return principal.getTranslatedDisplayName(user.getLanguageCode());
  }

  /**
   * See @ArtifactManagerEx#getIsAsArtifact(FileSystemEntry) for general comments.
   */
  @Override
  public boolean getIsAsArtifact(FileSystemEntry entry)
  {
    return getArtifactType(entry) != null;
  }

  /**
   * See @ArtifactManagerEx#getArtifactType(String) for general comments.
   */
  @Override
  public ArtifactType getArtifactType(String bridelinId)
  {
    ArtifactType artifactType = null;

    if (StringUtil.notEmpty(bridelinId))
    {
      Context context = null;
      try
      {
        // This opens its own context even when the caller holds one. After a commit the reference
        // is cleared, so finally rolls back only on failure. Every error yields null instead of
        // throwing.
        context = BridelinContextUtil.getContext();
        FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(bridelinId, context);
        if (entry instanceof FileSystemFile)
        {
          artifactType = getArtifactType(entry);
        }
        context.commitContext();
        context = null;
      }
      catch (Exception xe)
      {
        artifactType = null;
      }
      finally
      {
        if (context != null)
        {
          try
          {
            context.rollbackContext();
            context = null;
          }
          catch (BridelinException xe)
          {
            artifactType = null;
          }
        }
      }
    }

    return artifactType;
  }

  /**
   * See @ArtifactManagerEx#getArtifactType(FileSystemEntry) for general comments.
   */
  @Override
  public ArtifactType getArtifactType(FileSystemEntry entry)
  {
    ArtifactType artifactType = null;

    if (entry != null)
    {
      if (entry instanceof FileSystemFile)
      {
        try
        {
          /* all artifacts are saved in html type */
          if (((FileSystemFile) entry).getFileMimeType().toLowerCase().startsWith("text/html"))
          {
            /* use BlackboardFileMetaData to facilitate to get the artifact_type extended attribute value */
            BlackboardFileMetaData file = new BlackboardFileMetaData(entry);
            String strArtifactType = file.getArtifactType();
            if (StringUtil.notEmpty(strArtifactType))
            {
              // Unknown type names give null, so the file is not an artifact.
              artifactType = ArtifactType.fromName(strArtifactType);
            }
          }
        }
        catch (BridelinException xe)
        {
          artifactType = null;
        }
      }
    }

    return artifactType;
  }

  /**
   * See @ArtifactManagerEx#overrideCanSaveArtifact() for general comments.
   */
  @Override
  public void overrideCanSaveArtifact()
  {
    _overrideCanSaveArtifacts = true;
  }

  /**
   * strContent must not be null. The legacy format is checked only when the current format is
   * absent.
   */
  public static boolean hasEmbeddedArtifact(String strContent)
  {
    Matcher targetedMatches = ArtifactUtil.ARTIFACT_PATTERN.matcher(strContent);
    if (targetedMatches.find())
    {
      return true;
    }
    else
    {
      Matcher targetedMatchesLegacy = ArtifactUtil.ARTIFACT_90_ID_PATTERN.matcher(strContent);
      return targetedMatchesLegacy.find();
    }
  }

  /**
   * This method inserts a parentID into an artifactID at the relevant position.
   * 
   * @param text
   *          The artifact ID to alter
   * @param parentId
   *          The ID of the parent artifact/file
   * @return the artifact ID with the parent ID token inserted
   */
  public static String insertParentIdTokenToArtifact(String text, Id parentId)
  {
    // The text is expected to end with the three-character "@X@" terminator, which is cut off here
    // and appended again at the end. The xid is everything after the first "_". For example,
    // "@X@artifact_12_1@X@" gives the xid "12_1" and becomes
    // "@X@artifact_12_1/pid-<pk1>-dt-<datakey>-rid-12_1@X@". With no "_" at all, indexOf returns
    // -1, so the xid is the whole shortened prefix.
    StringBuilder replacement = new StringBuilder(text.substring(0, text.length()-3));
    String xid = replacement.substring(replacement.indexOf("_") + 1);
    replacement.append("/");
    replacement.append("pid-").append(IdWrapper.getPk1AsRequestString(parentId));
    replacement.append("-dt-");
    replacement.append(ResourceUtil.getDatakey(parentId.getDataType()));
    replacement.append("-rid-").append(xid);
    replacement.append("@X@");
    return replacement.toString();
  }
}
