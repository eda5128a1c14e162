// Stand-in for the host platform's message folder: a named list of messages in a message box.
package blackboard.data.message;

import java.util.ArrayList;
import java.util.List;

public class MessageFolder
{
  private final String _name;
  private final List<Message> _messages = new ArrayList<Message>();

  public MessageFolder(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public List<Message> getMessageList()
  {
    return _messages;
  }

  public void addMessage(Message message)
  {
    _messages.add(message);
  }
}
