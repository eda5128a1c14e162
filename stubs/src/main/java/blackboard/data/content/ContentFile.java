// Stand-in for the host platform's content item file: a plain bean (the item, what the file does, its package children).
package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public class ContentFile extends AbstractContentFile
{
  public static final DataType DATA_TYPE = new DataType(ContentFile.class);

  /** What the file does on its item: a link, a package, or a file unpacked from a package. */
  public enum Action
  {
    LINK, PACKAGE, BROKEN_IMAGE
  }

  private Id _contentId = Id.UNSET_ID;
  private Action _action = Action.LINK;
  private final List<ChildFile> _childFiles = new ArrayList<>();

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id contentId)
  {
    _contentId = contentId == null ? Id.UNSET_ID : contentId;
  }

  public Action getAction()
  {
    return _action;
  }

  public void setAction(Action action)
  {
    _action = action;
  }

  /** The files unpacked from this package file. */
  public List<ChildFile> getChildFiles()
  {
    return _childFiles;
  }

  /** Adds a child to this file and sets the child's parent to this file. */
  public void addChildFile(ChildFile childFile)
  {
    childFile.setParentId(getId());
    if (!_childFiles.contains(childFile))
    {
      _childFiles.add(childFile);
    }
  }
}

