// Stand-in for the host platform's course message: a plain bean (sender, subject, body, kind).
package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.user.User;
import blackboard.persist.Id;

public class Message extends BbObject
{
  /** NORMAL: written by a user; the others are copies and notices the host makes. */
  public enum MessageType
  {
    NORMAL, FORWARD, REPLY, SYSTEM
  }

  private User _from;
  private String _subject;
  private FormattedText _body;
  private MessageType _type = MessageType.NORMAL;

  /** The message's own id, the same in every folder that shows it. */
  public Id getMessageId()
  {
    return getId();
  }

  public User getFrom()
  {
    return _from;
  }

  public void setFrom(User from)
  {
    _from = from;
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

  public MessageType getType()
  {
    return _type;
  }

  public void setType(MessageType type)
  {
    _type = type;
  }
}
