package blackboard.cms.mover;

import blackboard.data.course.Course;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * This interface defines the contract for running an extension point that can move files from the course file system to bridelin/CS etc.
 * See FileMover for the abstract class that defines helper methods useful for any file move operations
 */
public interface FileMoverIF
{
  /**
   * Identifier under which file mover implementations are registered.
   */
  public static final String EXTENSION_POINT = "blackboard.bridelin.fileMover";

  /**
   * Execute the file mover. At the end of this call, any on-demand variables in
   * FileMover will be set to null
   *
   * @param csFileMover
   * @param course
   * @param csDir
   * @param idMap
   * @throws Exception
   */
  public void execute(CSFileMover csFileMover, Course course, String csDir, Map<String, String> idMap) throws Exception;

  /**
   * @return the course that this file mover is doing work on
   */
  public Course getCourse();

  public String getCsDir();

  public Map<String, String> getIdMap();

  /**
   * FileMover never returns null here; it creates an empty set on first call.
   */
  public Set<String> getEmbeddedFilesWithAllCourseUserPermission();

  /**
   * @return the location of where PPG conversion files are processed from
   */
  public File getPpgCourseConversionDir();

  /**
   * @return the course dir
   */
  public File getCourseDir();

  /**
   * this method is only used for the unit tests - a convenience method to check whether OnDemand
   * variables have been set yet.
   *
   * @return
   */
  @VisibleForTesting
  public boolean areAnyOnDemandVariablesSet();
}
