// Stand-in for the host platform's CSFileCopyHandler: what the host's course copy, import and archive call to copy content-system files.
package blackboard.admin.cxutil;

import java.util.Map;
import java.util.Set;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.filesystem.FileSystemException;

public interface CSFileCopyHandler
{
  /** The host operation that files are copied for. */
  public enum Operation
  {
    Copy, Import, MoveToCS
  }

  /** Which links of a text are rewritten: all of them, or only those to local embedded files. */
  public enum ImportFileType
  {
    All, Local
  }

  void copyCourseFiles(String sourceCsHomeDirectory, String targetCsHomeDirectory, Map<String, String> csDirectoryMap, Course targetCourse, Course sourceCourse,
      CloneConfig cloneConfig);

  String getCSDir(String name, Course course, Operation op, Map<String, String> csDirectoryMap, boolean applySecurity) throws FileSystemException;

  void updateACL(String path, String allCsGroupString, boolean applyImportUserAsOwner);

  String copyCSFileByBridelinIdUrl(String bridelinIdUrl, String csHomeDir, String csHomeDirId, Course trgtCourse, Course srcCourse, boolean isCourseCopy,
      Map<String, String> csDirectoryMap, String csDirName, CSResultSet exportImportResults, boolean startsWithFolder, boolean skipEmbedAnchorFlag, Set<String> srcPathToExclude)
      throws Exception;

  String parseVTBEText(String vtbeText, String srcPath, String tgtPath, Course trgtCourse, Course srcCourse, boolean isCourseCopy, Map<String, String> csDirectoryMap,
      CSResultSet exportImportResults, boolean startsWithFolder, boolean skipEmbedHrefFlag, Set<String> srcPathToExclude) throws Exception;

  String parseVTBEText(String vtbeText, String srcPath, String tgtPath, String tgtFolder, Course trgtCourse, Course srcCourse, boolean isCourseCopy,
      Map<String, String> csDirectoryMap, CSResultSet exportImportResults, boolean startsWithFolder, boolean skipEmbedHrefFlag, Set<String> srcPathToExclude) throws Exception;

  void updateCSLinks(Id sourceContentLocationId, Id targetContentLocationId, DataType dataType, Map<String, String> csDirectoryMap, Map<String, String> csFileMap)
      throws PersistenceException;

  void updateCSLinks(Id sourceContentLocationId, Id targetContentLocationId, DataType dataType, Map<String, String> csDirectoryMap, Map<String, String> allCsFilesMap,
      boolean updateResourceLinks) throws PersistenceException;

  void copyReferencedLinks(CourseCloneConfig.CloneOptions options, Id srcContentId, String csHomeDir, String csDir, Course trgtCourse, Course srcCourse,
      Map<String, String> csDirectoryMap, CSResultSet csResultSet) throws Exception;
}
