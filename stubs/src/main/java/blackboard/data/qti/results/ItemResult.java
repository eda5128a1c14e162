// Stand-in for the host platform's assessment item result: the responses of an attempt, kept as the data of a result object.
package blackboard.data.qti.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemResult implements Serializable
{
  private static final long serialVersionUID = 1L;

  private List<Response> _responses = new ArrayList<>();
  /** The result object that holds this result; not part of the stored data. */
  private transient ResultObject _resultObject;

  public List<Response> getResponses()
  {
    return _responses;
  }

  public void setResponses(List<Response> responses)
  {
    _responses = responses == null ? new ArrayList<>() : responses;
  }

  public ResultObject getResultObject()
  {
    return _resultObject;
  }

  public void setResultObject(ResultObject resultObject)
  {
    _resultObject = resultObject;
  }
}

