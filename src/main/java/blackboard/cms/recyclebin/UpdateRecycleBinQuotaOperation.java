/*
 * Creates and runs a queued task that sets one quota on every per-folder recycle bin of a content
 * area. createTask serializes the area path and quota into a string map stored as the task's
 * arguments, under this operation's type code. When the queue runs the task, execute reads that
 * map back, passes both values to RecycleBinManager, records COMPLETE or INCOMPLETE, and then
 * clears the area's pending flag through RecycleBinSetting.
 */
package blackboard.cms.recyclebin;

import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ObjectSerializer;

import java.util.HashMap;
import java.util.Map;

/**
 * Queued task that applies a quota to every per-folder recycle bin of a content area.
 */
public class UpdateRecycleBinQuotaOperation extends BaseQueuedOperation
{
  /** Queued task type of this operation. */
  private static final String TYPE_CODE = "updateRecycleBinQuotaOperation";

  /**
   * Keys of the serialized argument map; createTask writes them and execute reads them, so both
   * must stay the same.
   */
  private static final String CONTENT_AREA = "CONTENT_AREA";
  private static final String QUOTA_STRING = "QUOTA";

  /**
   * A field rather than a local so the finally block can see the area; it starts empty, so if
   * deserializing fails the pending flag is not touched.
   */
  private String _contentArea = "";

  /**
   * @param contentArea the area's top-level path
   * @param quota the quota in megabytes, "-1" for no limit
   */
  public static QueueTask createTask(String contentArea, String quota) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);

    Map<String, String> args = new HashMap<String, String>();
    args.put(CONTENT_AREA, contentArea);
    args.put(QUOTA_STRING, quota);
    task.setArguments(ObjectSerializer.serializeObject(args));
    task.setTitle(BundleUtil.getMessage("content", "recyclebin.task.type.quota"));
    return task;
  }

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("content", "recyclebin.task.type.quota");
  }

  /**
   * Applies the quota; the area's pending flag is cleared whatever the outcome.
   */
  @Override
  @SuppressWarnings("unchecked")
  public String execute()
  {
    try
    {
      Map<String, String> args = (Map<String, String>) ObjectSerializer.deSerializeObject(_task.getArguments());
      _contentArea = args.get(CONTENT_AREA);
      RecycleBinManager.Default.getInstance().updateIndividualQuotaSetting(_contentArea, args.get(QUOTA_STRING));
      _status = QueueTask.Status.COMPLETE;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error updating the recycle bin quota. ", e);
      _status = QueueTask.Status.INCOMPLETE;
    }
    finally
    {
      // Null means the map had no area entry and empty means the arguments were never read; in
      // both cases there is no area whose flag can be cleared.
      if (_contentArea != null && _contentArea.length() > 0)
      {
        RecycleBinSetting.Default.getInstance(_contentArea).setPendingStatus(false);
      }
    }
    // The returned message follows the status set above: saved only for COMPLETE, failed
    // otherwise.
    return BundleUtil.getMessage("cs_admin", QueueTask.Status.COMPLETE.equals(_status)
        ? "admin.settings.managerecyclebins.quota.saved" : "admin.settings.managerecyclebins.quota.failed");
  }
}
