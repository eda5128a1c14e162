// Stand-in for the host platform's discussion board tables: the in-memory stores of conferences, forums and messages.
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.persist.impl.MemoryObjectStore;

public final class DiscussionBoardStores
{
  public static final MemoryObjectStore<Conference> CONFERENCES = new MemoryObjectStore<>(Conference.DATA_TYPE, "Conference");
  public static final MemoryObjectStore<Forum> FORUMS = new MemoryObjectStore<>(Forum.DATA_TYPE, "Forum");
  public static final MemoryObjectStore<Message> MESSAGES = new MemoryObjectStore<>(Message.DATA_TYPE, "Message");

  private DiscussionBoardStores()
  {
  }
}
