// Stand-in for the host platform's message box: a user's message folders in one course, kept in memory.
package blackboard.data.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import blackboard.data.course.Course;
import blackboard.data.user.User;

public class MessageBox
{
  private static final Map<String, MessageBox> BOXES = new ConcurrentHashMap<String, MessageBox>();

  private final List<MessageFolder> _folders = new ArrayList<MessageFolder>();

  /** The user's message box in the course, made empty on first use. */
  public static MessageBox initMessageBox(User user, Course course) throws MessageLoadingException
  {
    if (user == null || course == null)
    {
      throw new MessageLoadingException("A message box needs a user and a course");
    }
    return BOXES.computeIfAbsent(user.getId().toExternalString() + "|" + course.getId().toExternalString(), k -> new MessageBox());
  }

  public List<MessageFolder> getFoldersList()
  {
    return _folders;
  }

  public void addFolder(MessageFolder folder)
  {
    _folders.add(folder);
  }
}
