package blackboard.cms.recyclebin;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ObjectSerializer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Queued task that activates or deactivates the recycle bin of a content area.
 */
public class QueuedActivationOperation extends BaseQueuedOperation
{
  /**
   * The type of the ActivationOperation..
   */
  private static final String TYPE_CODE = "T";

  /**
   * All the constants used in this class..
   */
  private static final String CONTENT_AREA = "CONTENT_AREA";
  private static final String QUOTA_STRING = "QUOTA";
  private static final String ISACTIVATE = "ISACTIVATE";

  /**
   * The data used in the class..
   */
  private String _customQuota = "";
  private String _contentArea = "";
  private boolean _success = false;
  private boolean _isActivate = false;

  /**
   * TypeCode of the QueuedtaskType
   *
   * @return type code
   */
  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  /**
   * Get display Name for the Queued Operation..
   *
   * @return display name string
   */
  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("content", "recyclebin.task.type.activate");
  }

  /**
   * Executes the Queued Task
   *
   * @return complete status message
   */
  @Override
  public String execute()
  {
    RecycleBinSetting setting = null;

    try
    {
      Map<String, String> args = (Map<String, String>)ObjectSerializer.deSerializeObject(_task.getArguments());

      _customQuota = args.get(QUOTA_STRING);
      _contentArea = args.get(CONTENT_AREA);
      _isActivate = Boolean.valueOf(args.get(ISACTIVATE));

      setting = RecycleBinSetting.Default.getInstance(_contentArea);
      setting.setRecycleBinStatus(_isActivate);
      setting.changeRecycleBinStatus(_isActivate ? RecycleBinSetting.ActivateAction.ACTIVATE
          : RecycleBinSetting.ActivateAction.DEACTIVATE, _customQuota);

      _success = true;
      _status = QueueTask.Status.COMPLETE;
    }
    catch (PersistenceException pex)
    {
      LogServiceFactory.getInstance().logError("Error deserializing arguments for queued task", pex);
      _success = false;
      _status = QueueTask.Status.INCOMPLETE;
    }
    catch (Exception ex)
    {
      LogServiceFactory.getInstance().logError("Error changing Recycle Bin status. ", ex);
      _success = false;
      _status = QueueTask.Status.INCOMPLETE;
    }
    finally
    {
      if (setting != null)
      {
        setting.setPendingStatus(false);
      }
    }
    // after a successful activation, mark a dual-setting area as converted
    if (_success & _isActivate)
    {
      if (setting instanceof RecycleBinDualSetting)
      {
        setting.setConvertStatus(true);
      }
    }
    return getStatusMessage(_contentArea, _isActivate, _status);
  }

  /**
   * create queue task based on top level directory, activate and custom quota
   *
   * @param topLevelDirectory
   * @param activate
   * @param userId
   * @param quota
   * @return queuetask
   * @throws PersistenceException
   */
  public static QueueTask createTask(String topLevelDirectory, boolean activate, Id userId,
      String quota) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);

    Map<String, String> args = new HashMap<String, String>();
    args.put(CONTENT_AREA, topLevelDirectory);
    args.put(QUOTA_STRING, quota);
    args.put(ISACTIVATE, Boolean.toString(activate));

    task.setArguments(ObjectSerializer.serializeObject(args));
    task.setInitiatorUserId(userId);

    task.setTitle(getActivationTaskTitle(topLevelDirectory, activate));
    return task;
  }

  /**
   * generate task title based on the status
   *
   * @param contentArea
   * @param isActivate
   * @return task title
   */
  private static String getActivationTaskTitle(String contentArea, boolean isActivate)
  {
    BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_admin");
    RecycleBinSetting setting = RecycleBinSetting.Default.getInstance(contentArea);
    boolean isDualArea = setting instanceof RecycleBinDualSetting;

    String name = csBundle.getString(setting.getRecycleBinNameKey());
    String status = csBundle.getString(isActivate ? "admin.settings.recyclebin.status.enabled"
        : "admin.settings.recyclebin.status.disabled");
    String type = csBundle.getString("admin.settings.recyclebin.type.shared");

    // use the individual type if the area is already converted, or if a dual
    // setting area is being activated
    if (setting.getConvertStatus() || isDualArea && isActivate)
    {
      type = csBundle.getString("admin.settings.recyclebin.type.individual");
    }
    return csBundle.getString("recyclebin.task.activate", new String[]
    { type, status, name });
  }

  /**
   * Generate the task status messgae..
   *
   * @param contentArea
   * @param activate
   * @param complateStatus
   * @return task status message
   */
  private String getStatusMessage(String contentArea, boolean activate, QueueTask.Status complateStatus)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("cs_admin");
    RecycleBinSetting setting = RecycleBinSetting.Default.getInstance(contentArea);
    String name = bundle.getString(setting.getRecycleBinNameKey());
    String status = bundle.getString(activate ? "admin.settings.recyclebin.status.enabled"
        : "admin.settings.recyclebin.status.disabled");
    String type = bundle.getString(setting.getConvertStatus() ? "admin.settings.recyclebin.type.individual"
        : "admin.settings.recyclebin.type.shared");

    return bundle.getString(QueueTask.Status.COMPLETE.equals(complateStatus) ? "admin.settings.managerecyclebins.saved"
        : "admin.settings.managerecyclebins.failed", new String[]
    { type, status, name });
  }

  /**
   * gets status detail
   *
   * @param strLocale
   * @return status detail
   */
  @Override
  public String getStatusDetail(String strLocale)
  {
    StringWriter buffer = new StringWriter();

    if (_task.getStatus() == QueueTask.Status.COMPLETE)
    {
      if (!_isActivate)
      {
        // deactivation done
        buffer.append(buildString(strLocale, "cs_admin", "admin.settings.managerecyclebins.activate.complete"));
      }
    }
    else
    {
      buffer.append(buildString(strLocale, "cs_admin", "admin.settings.managerecyclebins.activate.failed"));
    }
    buffer.append("\n\n");
    return buffer.toString();
  }

  /**
   * Get task summary
   *
   * @param strLocale
   * @return status summary
   */
  @Override
  public String getStatusSummary(String strLocale)
  {
    return getStatusMessage(_contentArea, _isActivate, _status);
  }

  /**
   * Method called to allow the implementation an opportunity to clean up in
   * case of a service crash or improper shutdown. Sets the task back to
   * waiting; if that fails, falls back to the default recovery and clears the
   * pending flags of all recycle bins when the task ends up incomplete.
   *
   * @param internalTask
   *          The InternalQueueTask instance for the task being recovered.
   */
  @Override
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask)
  {
    QueueTask task = internalTask.getQueueTask();
    try
    {
      changeStatusToWaiting(internalTask);
    }
    catch (Exception e)
    {
      super.recoverDuringStartup(internalTask);
      if (task.getStatus() == QueueTask.Status.INCOMPLETE)
      {
        ContentSystemSettings.RecycleBin.Institution.setHasPendingOperation(false);
        ContentSystemSettings.RecycleBin.Library.setHasPendingOperation(false);
        ContentSystemSettings.RecycleBin.User.setHasPendingOperation(false);
        ContentSystemSettings.RecycleBin.Course.setHasPendingOperation(false);
        ContentSystemSettings.RecycleBin.Organization.setHasPendingOperation(false);
      }
    }
  }

}
