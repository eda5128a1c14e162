// Stand-in for the host platform's identifiable base: a plain bean holding an Id.
package blackboard.data;

import blackboard.persist.Id;

public abstract class AbstractIdentifiable implements Identifiable
{
  protected Id _id = Id.UNSET_ID;

  @Override
  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = (id == null ? Id.UNSET_ID : id);
  }
}
