// Stand-in for the host platform's content tables: the in-memory stores of content items, their files, package children and staff information.
package blackboard.persist.content.impl;

import blackboard.data.content.ChildFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.StaffInfo;
import blackboard.persist.impl.MemoryObjectStore;

public final class ContentStores
{
  public static final MemoryObjectStore<Content> CONTENT = new MemoryObjectStore<>(Content.DATA_TYPE, "Content");
  public static final MemoryObjectStore<ContentFile> CONTENT_FILES = new MemoryObjectStore<>(ContentFile.DATA_TYPE, "Content file");
  public static final MemoryObjectStore<ChildFile> CHILD_FILES = new MemoryObjectStore<>(ChildFile.DATA_TYPE, "Child file");
  public static final MemoryObjectStore<StaffInfo> STAFF_INFO = new MemoryObjectStore<>(StaffInfo.DATA_TYPE, "Staff information");

  private ContentStores()
  {
  }
}
