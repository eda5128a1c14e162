// Stand-in for the host platform's content release status: whether an item's release rules let a user see it.
package blackboard.data.content;

import java.io.Serializable;

public class ContentStatus implements Serializable
{
  private static final long serialVersionUID = 1L;

  private boolean _passesRule = true;

  public ContentStatus()
  {
  }

  public ContentStatus(boolean passesRule)
  {
    _passesRule = passesRule;
  }

  public boolean getPassesRule()
  {
    return _passesRule;
  }

  public void setPassesRule(boolean passesRule)
  {
    _passesRule = passesRule;
  }
}
