// Stand-in for the host platform's form field: a metadata field with its label and the label it is stored under.
package blackboard.platform.forms;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class Field extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Field.class);

  private String _label;
  private String _persistentLabel;

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getPersistentLabel()
  {
    return _persistentLabel;
  }

  public void setPersistentLabel(String persistentLabel)
  {
    _persistentLabel = persistentLabel;
  }
}
