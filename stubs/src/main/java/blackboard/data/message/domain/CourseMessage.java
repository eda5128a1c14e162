// Stand-in for the host platform's course message record: a plain bean (course, sender, recipients, subject).
package blackboard.data.message.domain;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public class CourseMessage extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(CourseMessage.class);

  private Id _courseId = Id.UNSET_ID;
  private Id _senderId = Id.UNSET_ID;
  private List<Id> _recipientIds = new ArrayList<>();
  private String _subject;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId == null ? Id.UNSET_ID : courseId;
  }

  public Id getSenderId()
  {
    return _senderId;
  }

  public void setSenderId(Id senderId)
  {
    _senderId = senderId == null ? Id.UNSET_ID : senderId;
  }

  public List<Id> getRecipientIds()
  {
    return _recipientIds;
  }

  public void setRecipientIds(List<Id> recipientIds)
  {
    _recipientIds = recipientIds == null ? new ArrayList<>() : recipientIds;
  }

  public String getSubject()
  {
    return _subject;
  }

  public void setSubject(String subject)
  {
    _subject = subject;
  }
}

