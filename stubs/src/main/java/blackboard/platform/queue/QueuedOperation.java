// Stand-in for the host platform's queued operation contract: the work behind a queued task type.
package blackboard.platform.queue;

import blackboard.platform.queue.data.QueueTask;

public interface QueuedOperation
{
  void init(QueueTask task);

  /** Does the work; the result is a message or "bundle|key". */
  String execute() throws Exception;

  QueueTask.Status getStatus();

  String getTypeCode();

  String getDisplayName();

  String getStatusSummary(String locale);

  String getStatusDetail(String locale);

  boolean isEmailEnabled();

  boolean isDeleteTaskImmediately();

  void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask);
}
