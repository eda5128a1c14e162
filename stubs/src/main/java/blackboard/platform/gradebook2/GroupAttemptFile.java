// Stand-in for the host platform's group attempt file: a file handed in with a group attempt.
package blackboard.platform.gradebook2;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class GroupAttemptFile extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(GroupAttemptFile.class);

  public enum FileType
  {
    ATTACHMENT, EMBEDDED
  }

  private Id _groupAttemptId = Id.UNSET_ID;
  private String _name;
  private FileType _fileType = FileType.ATTACHMENT;

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }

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
