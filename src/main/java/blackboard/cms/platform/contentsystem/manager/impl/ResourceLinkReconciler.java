/*
 * A queued task that reconciles linked properties for resource links passed to it as one
 * comma-separated argument string, handing them to the resource link manager in groups sized by
 * 100. Its status is WAITING while it works and becomes COMPLETE only when every group is
 * reconciled without an exception. Any exception is logged and switches the result key from
 * success to failure. The returned string is the bundle name and the message key joined by "|". On
 * startup recovery an interrupted task is set back to waiting.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public class ResourceLinkReconciler extends BaseQueuedOperation
{

  /**
   * An identifier used to distinguish this task from other queued tasks
   */
  public static String TASK_TYPE = "resource_link_reconciler";

  /**
   * @param internalTask
   * @see blackboard.platform.queue.BaseQueuedOperation#recoverDuringStartup(blackboard.platform.queue.QueuedTaskManager.InternalQueueTask)
   */
  @Override
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask)
  {
    // Puts a task found during startup back to waiting rather than finishing or dropping it.
    changeStatusToWaiting(internalTask);
  }

  /**
   * {@inheritDoc}
   * 
   * @see blackboard.platform.queue.QueuedOperation#execute()
   */
  @Override
  public String execute() throws InterruptedException
  {
    String results = "resource.link.reconciler.success";
    // Set before any work so that a thrown exception leaves the task WAITING instead of COMPLETE.
    _status = QueueTask.Status.WAITING;

    try
    {
      String args = _task.getArguments();

      if (!StringUtil.isEmpty(args))
      {
        ResourceLinkManager mgr = ContentSystemServiceExFactory.getInstance().getResourceLinkManager();

        // No entry is trimmed, so "a, b" yields "a" and " b".
        List<String> resourceLinks = Arrays.asList(args.split(","));
        // Links go to the manager one group per call rather than as one full list.
        List<List<String>> resourceLinksGroups = CollectionUtils.splitListIntoGroups(resourceLinks, 100);
        for (List<String> group : resourceLinksGroups)
        {
          mgr.reconcileLinkedProperties(group);
        }
      }

      // Also reached when the argument string is empty, so a task with no links counts as a
      // success.
      _status = QueueTask.Status.COMPLETE;
    }
    catch (Exception e)
    {
      results = "resource.link.reconciler.failed";
      LogServiceFactory.getInstance().logError(results + " ", e);
    }

    // The prefix names the same "cs_content" bundle getDisplayName reads, e.g.
    // "cs_content|resource.link.reconciler.failed".
    return "cs_content|" + results;
  }

  /**
   * {@inheritDoc}
   * 
   * @see blackboard.platform.queue.QueuedOperation#getTypeCode()
   */
  @Override
  public String getTypeCode()
  {
    return TASK_TYPE;
  }

  /**
   * {@inheritDoc}
   * 
   * @see blackboard.platform.queue.BaseQueuedOperation#getDisplayName()
   */
  @Override
  public String getDisplayName()
  {
    return BundleManagerFactory.getInstance().getBundle("cs_content").getString("resource.link.reconciler.name");
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see blackboard.platform.queue.BaseQueuedOperation#isDeleteTaskImmediately()
   */
  @Override
  public boolean isDeleteTaskImmediately()
  {
    return true;
  }
}
