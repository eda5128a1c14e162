// Stand-in for the host platform's form: a named metadata form with its fields.
package blackboard.platform.forms;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

import java.util.ArrayList;
import java.util.List;

public class Form extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Form.class);

  private String _title;
  private final List<Field> _fields = new ArrayList<Field>();

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public List<Field> getFields()
  {
    return _fields;
  }
}
