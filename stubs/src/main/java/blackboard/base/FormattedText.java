// Stand-in for the host platform's formatted text: a text with its type (HTML, plain or smart text) and its HTML form.
package blackboard.base;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class FormattedText implements Serializable
{
  private static final long serialVersionUID = 1L;

  public enum Type
  {
    HTML, PLAIN_TEXT, SMART_TEXT
  }

  private String _text;
  private Type _type;

  public FormattedText()
  {
    this("", Type.HTML);
  }

  public FormattedText(String text, Type type)
  {
    _text = text;
    _type = type == null ? Type.HTML : type;
  }

  public String getText()
  {
    return _text;
  }

  public Type getType()
  {
    return _type;
  }

  /**
   * The text as HTML: HTML and smart text as they are; plain text escaped, with line breaks as
   * &lt;br&gt;.
   */
  public String getFormattedText()
  {
    if (_text == null)
    {
      return "";
    }
    if (_type == Type.PLAIN_TEXT)
    {
      return StringEscapeUtils.escapeHtml(_text).replace("\r\n", "\n").replace("\n", "<br>");
    }
    return _text;
  }

  @Override
  public String toString()
  {
    return getFormattedText();
  }
}
