/*
 * Declares the task-level operations of the workflow engine: loading plain and file tasks, saving
 * them with their assigned users, course limits, course roles and files, and managing a task's
 * assignments, comments and change events. Callers get the single implementation through
 * WorkflowTaskManagerFactory. Lookups by user return UserTaskInfo rows, and access checks come in
 * two forms: one that answers with a boolean and one that throws.
 */
package blackboard.cms.workflowengine.service;

import blackboard.cms.workflowengine.UserTaskInfo;
import blackboard.cms.workflowengine.WorkflowAssignment;
import blackboard.cms.workflowengine.WorkflowComment;
import blackboard.cms.workflowengine.WorkflowException;
import blackboard.cms.workflowengine.WorkflowFile;
import blackboard.cms.workflowengine.WorkflowFileTask;
import blackboard.cms.workflowengine.WorkflowTask;
import blackboard.cms.workflowengine.WorkflowTaskChange;
import blackboard.cms.workflowengine.WorkflowTaskFull;
import blackboard.persist.Id;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Task-level workflow service for plain tasks and file tasks, their assignments, courses, course
 * roles, files and comments.
 */
public interface WorkflowTaskManager
{
  WorkflowTask get(Id taskId);

  WorkflowFileTask getFileTask(Id taskId);

  /**
   * Saves the task together with the lists that go with it: the assigned users, the courses and
   * course roles it is limited to, and its attached files.
   */
  void saveTask(WorkflowTaskFull task, List<Id> assignedUsers, List<Id> courseIds, List<String> courseRoleIds,
                List<WorkflowFile> files) throws WorkflowException;

  /**
   * File tasks take only users and files, with no course or course role lists.
   */
  void saveFileTask(WorkflowFileTask fileTask, List<Id> assignedUsers, List<WorkflowFile> files) throws WorkflowException;

  void reset(Id taskId);

  List<WorkflowComment> getComments(Id taskId);

  List<WorkflowAssignment> getAssignments(Id taskId);

  List<WorkflowTaskChange> getEvents(Id taskId);

  void saveAssignment(WorkflowAssignment assignment) throws WorkflowException;

  void deleteAssignmentById(Id assignmentId) throws WorkflowException;

  List<UserTaskInfo> getTasksByUserId(Id id) throws WorkflowException;

  WorkflowTaskFull getFullTaskByTaskId(Id id) throws WorkflowException;

  /**
   * The three flags each choose one task status to include in the result.
   */
  List<UserTaskInfo> getTasksByUserIdandTaskStatus(Id id, boolean isNotStarted, boolean isInProgress, boolean isComplete)
      throws WorkflowException;

  void removeComment(Id commentId);

  WorkflowComment getCommentById(Id id) throws WorkflowException;

  void saveComment(WorkflowComment comment) throws WorkflowException;

  void detachCSItem(Id fileId) throws WorkflowException;

  WorkflowFileTask getFileTaskByTaskId(Id taskId) throws WorkflowException;

  String getCopyName(WorkflowTask task);

  boolean userHasTask(Id taskId, Id userId);

  /**
   * Reports a task the user does not hold by throwing BbSecurityException, where userHasTask
   * answers with false.
   */
  void checkUserTask(Id taskId, Id userId) throws BbSecurityException;
}
