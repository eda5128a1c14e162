// Stand-in for the host platform's package child file: links a content file (same id) to the package file it came from.
package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class ChildFile extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(ChildFile.class);

  private Id _parentId = Id.UNSET_ID;

  /** The id of the package content file; unset for a loose file. */
  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId == null ? Id.UNSET_ID : parentId;
  }
}

