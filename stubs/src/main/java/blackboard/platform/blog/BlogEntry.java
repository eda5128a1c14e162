// Stand-in for the host platform's blog entry: an entry of a blog with its title and text.
package blackboard.platform.blog;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class BlogEntry extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(BlogEntry.class);

  private Id _blogId = Id.UNSET_ID;
  private String _title;
  private FormattedText _description;

  public Id getBlogId()
  {
    return _blogId;
  }

  public void setBlogId(Id blogId)
  {
    _blogId = blogId;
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
