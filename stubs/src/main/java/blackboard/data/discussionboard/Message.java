// Stand-in for the host platform's discussion message: a plain bean (forum, parent, subject, body, attachment, replies).
package blackboard.data.discussionboard;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public class Message extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Message.class);

  private Id _forumId = Id.UNSET_ID;
  private Id _parentId = Id.UNSET_ID;
  private String _subject;
  private FormattedText _body = new FormattedText();
  private MessageAttachment _attachment;
  private List<Message> _responses = new ArrayList<>();

  public Id getForumId()
  {
    return _forumId;
  }

  public void setForumId(Id forumId)
  {
    _forumId = forumId == null ? Id.UNSET_ID : forumId;
  }

  /** The message this one replies to; unset for a thread's first message. */
  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId == null ? Id.UNSET_ID : parentId;
  }

  public String getSubject()
  {
    return _subject;
  }

  public void setSubject(String subject)
  {
    _subject = subject;
  }

  public FormattedText getBody()
  {
    return _body;
  }

  public void setBody(FormattedText body)
  {
    _body = body;
  }

  /** The message's attachment, or null. */
  public MessageAttachment getAttachment()
  {
    return _attachment;
  }

  public void setAttachment(MessageAttachment attachment)
  {
    _attachment = attachment;
  }

  /** The direct replies to this message. */
  public List<Message> getResponses()
  {
    return _responses;
  }

  public void setResponses(List<Message> responses)
  {
    _responses = responses == null ? new ArrayList<>() : responses;
  }
}

