// Stand-in for the host platform's queued task record: type, arguments, title, initiator, status and result of a queued operation.
package blackboard.platform.queue.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class QueueTask extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(QueueTask.class);

  public enum Status
  {
    WAITING, RUNNING, COMPLETE, COMPLETE_ERRORS, INCOMPLETE
  }

  private String _type;
  private String _arguments;
  private String _title;
  private Id _initiatorUserId = Id.UNSET_ID;
  private boolean _hasFolder;
  private Status _status = Status.WAITING;
  private String _results;

  public String getType()
  {
    return _type;
  }

  public void setType(String type)
  {
    _type = type;
  }

  public String getArguments()
  {
    return _arguments;
  }

  public void setArguments(String arguments)
  {
    _arguments = arguments;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public Id getInitiatorUserId()
  {
    return _initiatorUserId;
  }

  public void setInitiatorUserId(Id initiatorUserId)
  {
    _initiatorUserId = initiatorUserId == null ? Id.UNSET_ID : initiatorUserId;
  }

  public boolean getHasFolder()
  {
    return _hasFolder;
  }

  public void setHasFolder(boolean hasFolder)
  {
    _hasFolder = hasFolder;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus(Status status)
  {
    _status = status;
  }

  /** What the operation's execute returned ("bundle|key" or a message). */
  public String getResults()
  {
    return _results;
  }

  public void setResults(String results)
  {
    _results = results;
  }
}
