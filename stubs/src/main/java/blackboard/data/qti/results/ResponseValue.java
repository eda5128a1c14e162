// Stand-in for the host platform's assessment response value: one answer text of a response.
package blackboard.data.qti.results;

import blackboard.data.qti.asi.common.MatFormattedText;

import java.io.Serializable;

public class ResponseValue implements Serializable
{
  private static final long serialVersionUID = 1L;

  private MatFormattedText _formattedText = new MatFormattedText();

  public MatFormattedText getFormattedText()
  {
    return _formattedText;
  }

  public void setFormattedText(MatFormattedText formattedText)
  {
    _formattedText = formattedText;
  }
}

