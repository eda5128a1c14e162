// Stand-in for the host platform's discussion message attachment: a plain bean (its message, its file).
package blackboard.data.discussionboard;

import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class MessageAttachment extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(MessageAttachment.class);

  private Id _messageId = Id.UNSET_ID;
  private BbFile _file = BbFile.UNSET_FILE;

  public Id getMessageId()
  {
    return _messageId;
  }

  public void setMessageId(Id messageId)
  {
    _messageId = messageId == null ? Id.UNSET_ID : messageId;
  }

  /** The attached file: a path relative to the message's folder, or a content-system address. */
  public BbFile getFile()
  {
    return _file;
  }

  public void setFile(BbFile file)
  {
    _file = file;
  }
}

