// Stand-in for the host platform's assessment material text: formatted text held in an assessment's material.
package blackboard.data.qti.asi.common;

import blackboard.base.FormattedText;

import java.io.Serializable;

public class MatFormattedText implements Serializable
{
  private static final long serialVersionUID = 1L;

  private FormattedText _formattedText = new FormattedText();

  public FormattedText getFormattedText()
  {
    return _formattedText;
  }

  public void setFormattedText(FormattedText formattedText)
  {
    _formattedText = formattedText;
  }

  /** The type of the held text. */
  public FormattedText.Type getType()
  {
    return _formattedText == null ? FormattedText.Type.HTML : _formattedText.getType();
  }
}

