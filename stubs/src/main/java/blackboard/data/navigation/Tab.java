// Stand-in for the host platform's portal tab: a plain bean (label and the navigation item it shows).
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class Tab extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Tab.class);

  private String _label;
  private String _navigationItem;

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getNavigationItem()
  {
    return _navigationItem;
  }

  public void setNavigationItem(String navigationItem)
  {
    _navigationItem = navigationItem;
  }
}
