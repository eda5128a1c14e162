package blackboard.cms.bridelin;

import java.util.ArrayList;
import java.util.List;

import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * Callback handed each entry of a listing or search, one at a time, instead of collecting them
 * all in memory.
 */
public abstract class FileSystemEntryProcessor
{
  /** Full names of the directories queued by addDirectory, for processDirectories to handle. */
  protected List<String> _dirs = new ArrayList<String>();

  /**
   * Queues a directory met during processing, so it is handled after the listing is done.
   */
  protected void addDirectory(FileSystemEntry entry)
  {
    _dirs.add(entry.getName());
  }

  /**
   * Handles one entry.
   */
  public abstract void process(FileSystemEntry entry) throws Exception;

  /**
   * Called once after every entry of a search has been processed without error. Does nothing
   * unless a subclass needs a final step.
   */
  public void processDirectories() throws Exception
  {
  }
}
