// Stand-in for the host platform's assessment response: a user's answer to one question, as its values.
package blackboard.data.qti.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Response implements Serializable
{
  private static final long serialVersionUID = 1L;

  private List<ResponseValue> _responseValues = new ArrayList<>();

  public List<ResponseValue> getResponseValues()
  {
    return _responseValues;
  }

  public void setResponseValues(List<ResponseValue> responseValues)
  {
    _responseValues = responseValues == null ? new ArrayList<>() : responseValues;
  }
}

