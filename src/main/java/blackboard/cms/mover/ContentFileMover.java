package blackboard.cms.mover;

import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.base.FormattedText;
import blackboard.cms.cxutil.CSFileRestorer;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.ChildFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.navigation.CourseToc;
import blackboard.data.syllabus.CourseSyllabus;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.content.impl.ChildFileDbLoaderImpl;
import blackboard.persist.content.impl.ChildFileDbPersisterImpl;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.registry.FileRegistryEntryDbPersister;
import blackboard.platform.content.ContentFileHelper;
import blackboard.platform.filesystem.DiskQuotaException;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.syllabus.CourseSyllabusManager;
import blackboard.platform.syllabus.CourseSyllabusXmlBuilder;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Moves course content files.
 * Processing includes removing unwanted files, re-linking content files, and moving the files
 * required for embedded links in the item's description field and the description field of the
 * item's syllabus.
 */
public class ContentFileMover extends FileMover
{
  /**
   * Decoded file names that are never moved to the content system. A match also keeps the item's
   * local directory from being deleted.
   */
  private static final Set<String> FILES_TO_EXCLUDE = new HashSet<String>();

  static {
    FILES_TO_EXCLUDE.add("syllabus.xml");
    FILES_TO_EXCLUDE.add("assessment.ast");
  }

  private ContentDbLoader _contentLoader;
  private ContentDbPersister _contentPersister;
  private ContentFileDbLoader _cfLoader;
  private ContentFileDbPersister _cfPersister;
  private FileRegistryEntryDbPersister _frePersister;

  /**
   * Walks every TOC entry of the course. A CONTENT entry moves the items below it; a CONTENT_ITEM
   * entry moves its one item. A failure is logged under the TOC label and the loop goes on to the
   * next entry.
   */
  @Override
  protected void moveFiles() throws Exception
  {
    // The loader and persister fields are null until this runs, so it must come before any item is
    // handled.
    init();
    CourseTocDbLoader ctLoader = CourseTocDbLoader.Default.getInstance();

    // Load the full table of contents
    List<CourseToc> tocs = ctLoader.loadByCourseId(_course.getId());

    for(CourseToc courseToc : tocs)
    {
      try
      {
        if(courseToc.getTargetType() == CourseToc.Target.CONTENT)
        {
          // get all folders below the content item
          List<Content> childContentList = _contentLoader.loadChildren(courseToc.getContentId());

          if(childContentList != null && !childContentList.isEmpty())
          {
            // The cleaned TOC label becomes the top content system folder for everything under
            // this entry.
            String parentFolder = getTocLabel(courseToc);
            moveFile(childContentList, parentFolder);
          }
        }
        // Handle items that are associated with TOC items
        else if(courseToc.getTargetType() == CourseToc.Target.CONTENT_ITEM)
        {
          // get the folder label for each TOC item
          String parentFolder = getTocLabel(courseToc);
          // get the content item for this TOC item
          Content content = _contentLoader.loadById(courseToc.getContentId());

          // call the move function
          moveFile(Arrays.asList(content), parentFolder);
        }
      }
      catch(Exception e)
      {
        logError(e, "error.move.coursetoc.msg", courseToc.getLabel());
      }
    } //end for (CourseToc courseToc : tocs)
  }

  protected void init() throws PersistenceException
  {
    // Initialize the content loaders and persisters

    _contentLoader = ContentDbLoader.Default.getInstance();
    _contentPersister = ContentDbPersister.Default.getInstance();
    _cfLoader = ContentFileDbLoader.Default.getInstance();
    _cfPersister = ContentFileDbPersister.Default.getInstance();
    _frePersister = (FileRegistryEntryDbPersister)FileRegistryEntryDbPersister.Default.getInstance();
  }

  /**
   * Each item is handled on its own. An exception is logged under the item title so that its
   * siblings still move.
   */
  private void moveFile(List<Content> childContentList, String csSubDir)
  {
    for(Content content : childContentList)
    {
      try
      {
        handleContentItem(csSubDir, content);
      }
      catch(Exception e)
      {
        logError(e, "error.move.content.msg", content.getTitle());
      }
    }
  }

  /**
   * Order per item: attached files, then embedded links in the body, then the syllabus, then local
   * deletion, then folder children through moveFile. The local directory is deleted only if no
   * file was excluded or failed, the item is not a syllabus, no disk quota error was recorded and
   * the embedded step threw nothing. Folders titled "ppg" (any case) are not descended into.
   */
  private void handleContentItem(String csSubDir, Content content)
    throws Exception
  {
    if(!itemShouldBeMoved(content))
    {
      return;
    }

    boolean hasFilesExcludedFromMove = false;
    CSResultSet resultSet = new CSResultSet(_course.getId(),
                                            content.getId(),
                                            content.getTitle(),
                                            "cx.import.copy.link.component.name.content.item");

    // For example, TOC label "Week 1" and item "Notes" give "Week 1/Notes", after illegal
    // characters are removed from the title.
    String currentSubDir = csSubDir + "/" + BridelinUtil.removeIllegalFilenameChars(content.getTitle());
    File contentDir = getContentDir(content.getId());

    // If the directory associated with this content file is empty, ignore it

    if(!FileUtil.isDirectoryEmpty(contentDir))
    {
      // Retrieve the list of files from the db.

      List<ContentFile> contentFileList = _cfLoader.loadByContentId(content.getId(), null, true, false);

      // If there are uncreated links, the child files may not have been linked up to parents yet.
      // Fix link-up
      relinkChildContentFiles(content, contentFileList, contentDir);

      // Handle each of the files.  Files can be excluded from being moved and deleted.  We keep
      // track of when those conditions are met in order to skip the delete step later.

      for(ContentFile contentFile : contentFileList)
      {
        // True for excluded files and also for files that failed, so either one keeps contentDir
        // on disk.
        boolean fileIsExcludedFromMove = handleContentFile(content, resultSet, currentSubDir, contentDir, contentFile, true);

        if(fileIsExcludedFromMove && !hasFilesExcludedFromMove)
        {
          hasFilesExcludedFromMove = true;
        }
      }
    }

    // move the embedded files

    File contentEmbeddedDir = getContentEmbeddedDir(contentDir);

    try
    {
      // Move all the FormattedText attached to the content item.
      // Each piece of text may include embedded link urls.
      // Retrieve the text, look for embedded links, and move the linked files

      String originalVtbeText = getVtbeText(content.getBody());
      // The original is kept so the item is persisted only when moving the files rewrote some
      // link.
      String vtbeText = originalVtbeText;

      vtbeText = movePpgFiles(vtbeText, resultSet, currentSubDir, content, "error.move.ppg.files.msg");

      // For example, "Week 1/Notes/embedded".
      String csEmbeddedDir = currentSubDir + "/embedded";

      vtbeText = moveEmbeddedFilesToPublic(vtbeText, contentEmbeddedDir, csEmbeddedDir, content, resultSet);

      if(!vtbeText.equals(originalVtbeText))
      {
        // The body's text type is kept; only the text changes.
        FormattedText ftUpdated = new FormattedText(vtbeText, content.getBody().getType());
        content.setBody(ftUpdated);
        _contentPersister.persist(content);
      }

      // Handle links in the syllabus for the item.
      // Items with syllabuses are prevented from being deleted.

      if(ContentHandlerInfo.fromExternalHandle(content.getContentHandler()).equals(ContentHandlerInfo.Syllabus))
      {
        // Syllabus items keep their local files, so the delete step below is skipped.
        hasFilesExcludedFromMove = true;  // don't delete files for syllabuses

        moveEmbeddedLinksInSyllabus(content, resultSet, currentSubDir, contentEmbeddedDir, csEmbeddedDir);
      }

      // delete file system files.
      // don't delete syllabus files, bb or non-bb failures
      if(!hasFilesExcludedFromMove && !resultSet.wasDiskQuotaErrorThrown())
      {
        // Also skipped after a disk quota error, because files that failed to copy may exist only
        // here.
        deleteDirectoryContents(contentDir);
      }
    }
    catch(Exception ex)
    {
      // An exception here skips the delete step, but the empty-directory cleanup and the status
      // report below still run.
      logError(ex, "error.move.embedded.files.msg", content.getTitle());
    }

    // The embedded directory sits inside contentDir, so it is cleaned first.
    deleteEmptyDirectories(contentEmbeddedDir);
    deleteEmptyDirectories(contentDir);

    // delete the empty parent directory "content"
    deleteEmptyDirectories(new File(getCourseDir(), "content"));
    // Reports the outcome of every file recorded for this item.
    addCsLinkStatus(resultSet);

    // handle child Content Items of folders.
    // Don't handle Powerpoint Picture Gallery folders or the files under them.

    if(content.getIsFolder() && !content.getTitle().equalsIgnoreCase("ppg"))
    {
      // Retrieve all children under this node: all content items, not just folders
      List<Content> childList = _contentLoader.loadChildren(content.getId());

      // recursively move the child content items of the item

      moveFile(childList, currentSubDir);
    }
  }

  /**
   * The description, required materials and learning objectives are each processed like the item
   * body. A null field is skipped. The XML file is rewritten once, and only if at least one field
   * changed.
   */
  private void moveEmbeddedLinksInSyllabus(Content content,
                                           CSResultSet resultSet,
                                           String currentSubDir,
                                           File contentEmbeddedDir,
                                           String csEmbeddedDir)
    throws FileNotFoundException, IOException, SAXException
  {
    boolean hasDescriptionChanged = false;
    boolean hasRequiredMaterialsChanged = false;
    boolean hasLearningObjectivesChanged = false;

    CourseSyllabusXmlBuilder builder = new CourseSyllabusXmlBuilder();
    File syllabusFile = new CourseSyllabusManager().getSyllabusFile(_course, content.getId());
    CourseSyllabus courseSyllabus = builder.loadCourseSyllabus(syllabusFile);

    if(courseSyllabus.getDescription() != null)
    {
      String originalDescription = getVtbeText(courseSyllabus.getDescription());
      String description = originalDescription;

      description = movePpgFiles(description, resultSet, currentSubDir, content, "error.move.ppg.files.msg");
      description = moveEmbeddedFilesToPublic(description, contentEmbeddedDir, csEmbeddedDir, content, resultSet);

      if(!description.equals(originalDescription))
      {
        // The field's original text type is kept.
        courseSyllabus.setDescription(new FormattedText(description, courseSyllabus.getDescription().getType()));
        hasDescriptionChanged = true;
      }
    }

    if(courseSyllabus.getRequiredMaterials() != null)
    {
      String originalRequiredMaterials = getVtbeText(courseSyllabus.getRequiredMaterials());
      String requiredMaterials = originalRequiredMaterials;

      requiredMaterials = movePpgFiles(requiredMaterials, resultSet, currentSubDir, content, "error.move.ppg.files.msg");
      requiredMaterials = moveEmbeddedFilesToPublic(requiredMaterials, contentEmbeddedDir, csEmbeddedDir, content, resultSet);

      if(!requiredMaterials.equals(originalRequiredMaterials))
      {
        courseSyllabus.setRequiredMaterials(new FormattedText(requiredMaterials, courseSyllabus.getRequiredMaterials().getType()));
        hasRequiredMaterialsChanged = true;
      }
    }

    if(courseSyllabus.getLearningObjectives() != null)
    {
      String originalLearningObjectives = getVtbeText(courseSyllabus.getLearningObjectives());
      String learningObjectives = originalLearningObjectives;

      learningObjectives = movePpgFiles(learningObjectives, resultSet, currentSubDir, content, "error.move.ppg.files.msg");
      learningObjectives = moveEmbeddedFilesToPublic(learningObjectives, contentEmbeddedDir, csEmbeddedDir, content, resultSet);

      if(!learningObjectives.equals(originalLearningObjectives))
      {
        courseSyllabus.setLearningObjectives(new FormattedText(learningObjectives, courseSyllabus.getLearningObjectives().getType()));
        hasLearningObjectivesChanged = true;
      }
    }

    if(hasLearningObjectivesChanged || hasRequiredMaterialsChanged || hasDescriptionChanged)
    {
      builder.createXmlFile(courseSyllabus, syllabusFile);
    }
  }

  /**
   * Cartridge items, the listed handlers and unknown handlers keep their files where they are.
   * Every other handler is moved.
   */
  private boolean itemShouldBeMoved(Content content)
  {
    // first check if the content item was from a cartridge. If it was, don't attempt to move anything
    // and leave the files where they are.
    if(content.getIsFromCartridge())
    {
      return false;
    }

    ContentHandlerInfo handler = ContentHandlerInfo.fromExternalHandle(content.getContentHandler());

    switch(handler)
    {
      case IMS:
      case Scorm:
      case NLN:
      case ScholarStream:
      case ScholarBookmark:
      case RusticiScorm:
      case SelfAndPeerAssessment:
      case SafeAssign:
        return false;
      case Unknown:
        return false; // prevent moving anything with an unknown handler
      default:
        return true;
    }
  }

  /**
   * For each content file, check whether it is a linked child file of this content item.  If it
   * has no parent, determine where these files can be currently found and link up loose
   * files to a parent, if the parent exists.
   *
   * @param content Content item.
   * @param contentFiles List of associated content files.
   * @param contentDir File system directory where the files may be found.
   */
  private void relinkChildContentFiles(Content content,
                                       List<ContentFile> contentFiles, File contentDir)
  {
    ChildFileDbLoaderImpl childFileLoader = ChildFileDbLoaderImpl.getInstance();
    ChildFileDbPersisterImpl childFilePersister = ChildFileDbPersisterImpl.getInstance();

    for(ContentFile contentFile : contentFiles)
    {
      // Only BROKEN_IMAGE files can be child files of a package, so all others are skipped.
      if(contentFile.getAction() != ContentFile.Action.BROKEN_IMAGE)
        continue;

      try
      {
        // Get the parent file, if known
        ChildFile childFile = childFileLoader.loadById(contentFile.getId());

        // if a parent is associated with this file, we have nothing further to do.

        if(Id.isValid(childFile.getParentId()))
          continue;

        // This child file appears to be loose, with no parent.  Try to find the parent.

        ContentFile parentFile = findParentFile(contentFile, contentFiles, contentDir);

        // With no parent found, the file stays loose and is moved from the content directory's
        // root like any other file.
        if(null != parentFile)
        {
          // Adding the child to the parent file in this list lets handleChildFiles see it in the
          // same pass. Persisting keeps the link for later loads.
          parentFile.addChildFile(childFile);
          childFilePersister.persist(childFile);
        }
      }
      catch(Exception ex)
      {
        // A failure affects only this file; the other files are still relinked.
        logError(ex, "error.move.attached.file.msg", contentFile.getLinkName(), content.getTitle());
      }
    }
  }

  /**
   * Try to determine the parent folder of a content file.
   * @param childContentFile This is the loose child file.
   * @param contentFiles These are the other files on the current content item to check.
   * @param contentDir The content directory on the file system.
   * @return The ContentFile for the parent package file, or null if none can be determined.
   */
  private ContentFile findParentFile(ContentFile childContentFile, List<ContentFile> contentFiles, File contentDir)
  {
    // Candidates are the files whose package directory holds a file with the child's name.
    List<ContentFile> potentialParents = new ArrayList<ContentFile>();

    // Narrow down the list of search files by checking to see if there is a file of the same name
    // as the child file in the package folder.

    for(ContentFile parentFile : contentFiles)
    {
      String packageDirName = ContentFileHelper.findPackageDirName(contentDir, parentFile);
      File packageDir = new File(contentDir, packageDirName);
      File rawChildFile = new File(packageDir, childContentFile.getName());

      if(rawChildFile.exists())
        potentialParents.add(parentFile);
    }

    // If there was no such file, there were no apparent parents.

    if(potentialParents.isEmpty())
      return null;

    // If there was only one found, that's the parent.

    if(1 == potentialParents.size())
      return potentialParents.get(0);

    // Ok, we have to figure something out.  Put the parents in descending order by id
    Collections.sort(potentialParents, (o1, o2) -> o2.getId().compareTo(o1.getId()));

    // Assume that this parent that was created immediately before this child file was is the likely parent.

    for(ContentFile parentFile : potentialParents)
    {
      // Candidates are sorted newest first, so the first one older than the child is taken. For
      // example, with ids ordered 60 > 55 > 40 and a child of 57, the parent is 55.
      if(parentFile.getId().compareTo(childContentFile.getId()) < 0)
        return parentFile;
    }

    // Every candidate is newer than the child, so none is taken.
    return null;
  }

  /**
   * This function is a subroutine to the main handleContentItem function.  It performs a wrapper function
   * around the actual moving of files in order to improve readability in that function.
   *
   * @param content     Content item to which the files belong.
   * @param resultSet   Result set to use for reporting status.
   * @return True if this file needs to be excluded from being moved and scrubbed.
   */
  private boolean handleContentFile(Content content,
                                    CSResultSet resultSet,
                                    String currentSubDir,
                                    File contentDir,
                                    ContentFile contentFile,
                                    boolean adjustChildFilePath)
  {
    try
    {
      boolean packageFileConverted = false;
      // Stored names are encoded. The decoded name is the one found on disk and the one checked
      // against the exclusion list.
      String decodedFileName = FileUtil.decodeFileName(contentFile.getName());

      final boolean isExcludedFile = excludeFile(decodedFileName);

      if(contentFile.getStorageType().equals(AbstractContentFile.StorageType.LOCAL) && !isExcludedFile)
      {
        // In some scenarios, contentfiles can have "child" files that are packed into zips or packages and
        // should be extracted before moving, but the 'parent' contentfile must be in place for the addCSLink to
        // be successful

        handleChildFiles(content, resultSet, currentSubDir, contentDir, contentFile);

        // Embedded links in this file may need to be re-processed.

        try
        {
          String suffix = FileUtil.getFileExtension(decodedFileName);

          // The extension is compared with its dot and without regard to case, so "page.HTM" is
          // reprocessed.
          if(StringUtil.isEqualIgnoreCase(".html", suffix) || StringUtil.isEqualIgnoreCase(".htm", suffix))
          {
            File localContentFile = findLocalFile(contentDir, new File(contentDir, decodedFileName));
            String fileContents = FileUtil.readStringFromFile(localContentFile);
            String key = "cx.import.copy.link.component.name.content.item";

            EmbeddedLinkMatcher embeddedLinkMatcher = new EmbeddedLinkMatcher(content, "", key, this, resultSet, true);
            String parsedContents = embeddedLinkMatcher.handleLinks(fileContents, contentFile.getLinkName());

            // Only update the contents if the re-parsed embedded links changed the contents.
            // This way, we don't unnecessarily update the creation dates.
            if(!StringUtil.isEqual(fileContents, parsedContents))
              FileUtil.writeStringToFile(parsedContents, localContentFile);
          }
        }
        catch(Exception e)
        {
          // A failed rewrite is logged and the file is still moved.
          logError(e, "error.move.content.contentfile.embeddedlinks", contentFile.getLinkName());
        }

        // Now move the actual content file

        String subFolder = contentDir.getAbsolutePath();

        // Determine whether the destination file should be placed inside the leaf package
        // folder name. This should only be done for child files
        // that are still linked to their parents (i.e., the Action is BROKEN_IMAGE and
        // the ParentId is VALID).

        if(adjustChildFilePath && isBrokenChildFileImage(contentFile, content.getTitle()))
        {
          String packageDirName = ContentFileHelper.findPackageDirName(contentDir, contentFile);
          // A linked child lies inside its parent's package directory, so the source folder is
          // extended by that directory's name.
          subFolder = subFolder + "/" + packageDirName;
        }

        String bridelinId = getCSFileRestorer().restoreFileonCS(decodedFileName,
                                                    subFolder,
                                                    _csDir,
                                                    currentSubDir,
                                                    null,
                                                    _idMap,
                                                    _course,
                                                    content,
                                                    contentFile.getLinkName(),
                                                    resultSet);

        // Throwing sends control to the catch, so the file counts as failed and the local files
        // are kept.
        if(StringUtil.isEmpty(bridelinId))
          throw new Exception("Expected a bridelinId");

        // Storage switches to CS with the returned id, so once persisted the file is no longer
        // taken as LOCAL.
        contentFile.setName(bridelinId);
        contentFile.setStorageType(AbstractContentFile.StorageType.CS);

        // Convert the uploaded package file to a finished Package file, if applicable

        if(contentFile.getAction() == ContentFile.Action.PACKAGE)
           packageFileConverted = CSFileRestorer.convertCSPackageFile(_course, content.getId(), contentFile, null);

        // Update the content file

        _cfPersister.persist(contentFile);
      }
      else if(contentFile.getStorageType().equals(AbstractContentFile.StorageType.CS) &&
              contentFile.getAction() == ContentFile.Action.PACKAGE)
      {
        // Convert the uploaded package file to a finished Package file, if applicable

        packageFileConverted = CSFileRestorer.convertCSPackageFile(_course, content.getId(), contentFile, null);
        _cfPersister.persist(contentFile);
      }

      if(packageFileConverted)
      {
        // Once the package is converted, its "entry_point" registry entry is removed and the file
        // is reported as moved.
        _frePersister.deleteByKeyAndFileId("entry_point", contentFile.getId());

        resultSet.addCSResource(decodedFileName, contentFile.getLinkName(), CSResource.CSStatus.Succeeded);
      }

      return isExcludedFile;
    }
    catch(Exception ex)
    {
      if(ex instanceof DiskQuotaException)
      {
        // handleContentItem checks this flag and keeps the local directory.
        resultSet.setDiskQuotaErrorThrown();
      }
      logError(ex, "error.move.attached.file.msg", contentFile.getLinkName(), content.getTitle());
    }

    // Reached only after an exception.
    return true;
  }

  /**
   * @param contentFile To be checked.
   * @param contentTitle For error logging.
   * @return true if this is a broken-link child file of a package file.
   */
  private boolean isBrokenChildFileImage(ContentFile contentFile, String contentTitle)
  {
    // True only for a BROKEN_IMAGE file whose parent id is valid. A load failure is logged and the
    // file is treated as not linked.
    try
    {
      // Get the parent file, if known
      ChildFile childFile = ChildFileDbLoaderImpl.getInstance().loadById(contentFile.getId());

      // the file must have a parent and be a BROKEN_IMAGE file.
      return Id.isValid(childFile.getParentId()) && contentFile.getAction() == ContentFile.Action.BROKEN_IMAGE;
    }
    catch(Exception ex)
    {
      logError(ex, "error.move.attached.file.msg", contentFile.getLinkName(), contentTitle);
      return false;
    }
  }

  /**
   * Moves a package file's BROKEN_IMAGE children from its package directory into a content system
   * subfolder of the same name. If that directory does not exist, no child is moved.
   */
  private void handleChildFiles(Content content, CSResultSet resultSet, String currentSubDir, File contentDir, ContentFile contentFile) throws KeyNotFoundException, PersistenceException
  {
    List<ChildFile> childFiles = contentFile.getChildFiles();

    if(null == childFiles || childFiles.isEmpty()) return;

    String packageDirName = ContentFileHelper.findPackageDirName(contentDir, contentFile);
    File packageDir = new File(contentDir, packageDirName);

    if(packageDir.exists())
    {
      // For example, "Week 1/Notes/" followed by the package directory name.
      String childSubDir = currentSubDir + "/" + packageDirName;

      for(ChildFile childFile : childFiles)
      {
        ContentFile childContentFile = _cfLoader.loadById(childFile.getId());
        if(childContentFile.getAction() == ContentFile.Action.BROKEN_IMAGE)
          handleContentFile(content, resultSet, childSubDir, packageDir, childContentFile, false);
      }

      deleteEmptyDirectories(packageDir);
    }
  }

  private File getContentDir(Id contentId)
  {
    // The directory is "content/" followed by the external form of the item id, under the course
    // directory.
    return new File(getCourseDir(), "content" + File.separator + contentId.toExternalString());
  }

  private File getContentEmbeddedDir(File contentDir)
  {
    return new File(contentDir, "embedded");
  }

  protected String getTocLabel(CourseToc toc)
  {
    return BridelinUtil.removeIllegalFilenameChars(toc.getLabel());
  }

  private boolean excludeFile(String fileName)
  {
    // Files with an empty name are excluded too.
    return StringUtil.isEmpty(fileName) || FILES_TO_EXCLUDE.contains(fileName);
  }
}
