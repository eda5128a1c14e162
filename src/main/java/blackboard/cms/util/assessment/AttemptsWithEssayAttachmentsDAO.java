package blackboard.cms.util.assessment;

import blackboard.data.qti.results.ResultObject;
import blackboard.persist.Id;
import blackboard.persist.Queries;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.impl.FullAttempt;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Allows the user to get a list of attempts which have essay attachments.
 */
public class AttemptsWithEssayAttachmentsDAO
{
  /**
   * Gets the attempts with essay attachments for a course.
   * 
   * @param courseId the course to look in
   * @return the attempt and QTI result data ids of each attachment
   */
  public List<AttemptWithEssayAttachment> getAttemptsWithAttachments(Id courseId)
  {
    final List<AttemptWithEssayAttachment> attemptIds = new ArrayList<AttemptWithEssayAttachment>();

    String queryName = "assessment/attempts_with_essay_attachments/attempts.with.essay.attachments";
    TypedExternalSelectQuery<Id> query = Queries.createSelect(queryName);
    query.setValue("courseId", courseId);
    // The handler fills attemptIds as a side effect and returns null, so the query's own list
    // result carries nothing.
    query.setResultHandler((SelectQuery sq, ResultSet rst) -> {
      while (rst.next())
      {
        Id attemptId;
        String gradeBookAttemptId = rst.getString(3);
        // Column 3 holds a gradebook attempt id only for group attempts. When it is null, column 1
        // is used as a FullAttempt id.
        if (gradeBookAttemptId == null)
          attemptId = Id.generateId(FullAttempt.DATA_TYPE, rst.getString(1));
        else
          attemptId = Id.generateId(GroupAttempt.DATA_TYPE, gradeBookAttemptId);
        Id qtiResultDataId = Id.generateId(ResultObject.DATA_TYPE, rst.getString(2));
        attemptIds.add(new AttemptWithEssayAttachment(attemptId, qtiResultDataId));
      }
      return null;
    });
    // By the time this returns, the handler has filled attemptIds. A course with no matching rows
    // yields an empty list.
    query.getListResult();
    return attemptIds;
  }
}
