// Stand-in for the host platform's attempt file: a plain bean (a file handed in with an attempt on a grade book column).
package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class AttemptFile extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(AttemptFile.class);

  /** How the file came with the attempt: attached, or embedded in the submission text. */
  public enum FileType
  {
    ATTACHMENT, EMBEDDED
  }

  private Id _attemptId = Id.UNSET_ID;
  private Id _outcomeDefinitionId = Id.UNSET_ID;
  private String _name;
  private FileType _fileType = FileType.ATTACHMENT;

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId)
  {
    _attemptId = attemptId == null ? Id.UNSET_ID : attemptId;
  }

  /** The grade book column whose attempt the file belongs to. */
  public Id getOutcomeDefinitionId()
  {
    return _outcomeDefinitionId;
  }

  public void setOutcomeDefinitionId(Id outcomeDefinitionId)
  {
    _outcomeDefinitionId = outcomeDefinitionId == null ? Id.UNSET_ID : outcomeDefinitionId;
  }

  /** The file's name in the attempt's folder. */
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public FileType getFileType()
  {
    return _fileType;
  }

  public void setFileType(FileType fileType)
  {
    _fileType = fileType;
  }
}

