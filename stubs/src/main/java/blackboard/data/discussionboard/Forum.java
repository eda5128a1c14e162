// Stand-in for the host platform's discussion forum: a plain bean (its conference, title, description).
package blackboard.data.discussionboard;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class Forum extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Forum.class);

  private Id _conferenceId = Id.UNSET_ID;
  private String _title;
  private FormattedText _description = new FormattedText();

  public Id getConferenceId()
  {
    return _conferenceId;
  }

  public void setConferenceId(Id conferenceId)
  {
    _conferenceId = conferenceId == null ? Id.UNSET_ID : conferenceId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public FormattedText getDescription()
  {
    return _description;
  }

  public void setDescription(FormattedText description)
  {
    _description = description;
  }
}

