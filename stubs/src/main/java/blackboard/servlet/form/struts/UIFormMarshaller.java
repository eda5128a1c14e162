// Stand-in for the host platform's UIFormMarshaller: builds the display element of a form field for the object that holds the field's value.
package blackboard.servlet.form.struts;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringEscapeUtils;

import blackboard.data.BbObject;
import blackboard.platform.forms.Field;
import blackboard.servlet.form.IViewableElement;

public class UIFormMarshaller
{
  private static final UIFormMarshaller INSTANCE = new UIFormMarshaller();

  public static UIFormMarshaller getInstance()
  {
    return INSTANCE;
  }

  /**
   * The element showing the field's value on the object, found under the field's persistent label:
   * a data object's attribute of that name, else what the object's getValue(String) gives for it.
   * The context names the page the element is for and changes nothing here.
   */
  public IViewableElement createElement(Field field, Object value, String context)
  {
    final Object raw = readValue(field, value);
    return new IViewableElement()
    {
      @Override
      public String getDisplayValue()
      {
        return raw == null ? null : StringEscapeUtils.escapeHtml(String.valueOf(raw));
      }
    };
  }

  private static Object readValue(Field field, Object value)
  {
    if (field == null || value == null)
    {
      return null;
    }
    String name = field.getPersistentLabel() != null ? field.getPersistentLabel() : field.getLabel();
    if (value instanceof BbObject)
    {
      return ((BbObject) value).getBbAttributes().get(name);
    }
    try
    {
      Method getter = value.getClass().getMethod("getValue", String.class);
      return getter.invoke(value, name);
    }
    catch (ReflectiveOperationException e)
    {
      return null;
    }
  }
}
