/*
 * A queue task that makes a content resource's alignment property match a given list of alignment
 * ids. createTask packs the resource location and a copy of the list into serialized task
 * arguments. execute later unpacks them, finds the storage entry, removes any existing alignment
 * property and writes the list as one comma-joined value unless it is empty. The outcome sets the
 * task status, the returned message and whether email goes out, and isDeleteTaskImmediately
 * returns true.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queued operation that brings a resource's alignment property back in line with its stored
 * alignments: the stored list wins, the property is rewritten to hold exactly those ids.
 */
public class AlignmentCleanupQueuedOperation extends BaseQueuedOperation
{
  /**
   * The same constant is written into each task by createTask and returned by getTypeCode.
   */
  private static final String TYPE_CODE = "alignmentCleanupQueuedOperation";
  private static final String DISPLAY_NAME = "Alignment Cleanup Queued Operation";

  /**
   * These are the keys of the serialized argument map; createTask writes them and execute reads
   * them.
   */
  private static final String RESOURCE_LOCATION_ARG = "resource.location.arg";
  private static final String ALIGNMENTS_ARG = "alignments.arg";

  /**
   * Set only on failure, so email goes out only for failed runs.
   */
  private boolean _isEmailEnabled = false;

  @Override
  public String execute()
  {
    BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_content");
    // The context is obtained outside the try so the finally block can always release it.
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      // The security override happens inside the try, so the finally block restores it even when a
      // later step throws.
      BridelinContextUtil.overrideSecurityManager(ctx);
      @SuppressWarnings("unchecked")
      Map<String, ?> argMap = (Map<String, ?>)ObjectSerializer.deSerializeObject(_task.getArguments());
      String location = (String)argMap.get(RESOURCE_LOCATION_ARG);
      @SuppressWarnings("unchecked")
      List<String> alignments = (List<String>)argMap.get(ALIGNMENTS_ARG);

      // Any exception from here on is caught below and marks the task as completed with errors.
      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(location, ctx);
      PropertyDefinition propDef = AlignmentHelper.findOrCreateAlignPropertyDef(ctx);
      // An existing property is deleted before the add, so the new value replaces it instead of
      // sitting beside it.
      Property prop = fse.getProperty(propDef, false, ctx);
      if (prop != null)
      {
        fse.deleteProperty(prop, false, ctx);
      }
      // A null or empty list only clears the property. ["a","b"] is written as "a,b".
      if (alignments != null && !alignments.isEmpty())
      {
        // A short string array is written as its comma-separated values.
        fse.addProperty(propDef, String.join(",", alignments), false, ctx);
      }

      setStatus(QueueTask.Status.COMPLETE);
      return csBundle.getString("queued.operation.alignment.cleanup.success");
    }
    catch (Exception e)
    {
      String message = csBundle.getString("queued.operation.alignment.cleanup.problem");
      // The catch is for every Exception, so any failing step ends up here with the localized
      // problem message.
      LogServiceFactory.getInstance().logError(message, e);
      setStatus(QueueTask.Status.COMPLETE_ERRORS);
      // Email is enabled only on this failure path.
      _isEmailEnabled = true;
      return message;
    }
    finally
    {
      // The context is released first and the security manager restored after, and both run on
      // success and on failure.
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Builds (does not queue) the task for one resource.
   *
   * @param resource the resource whose property is out of step
   * @param alignments its stored alignment ids; null means none
   * @return the task
   */
  public static QueueTask createTask(Resource resource, List<String> alignments) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);
    // The initiator is the user of the current request context, so createTask needs a context that
    // has a user.
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    task.setTitle(DISPLAY_NAME);
    Map<String, Object> argMap = new HashMap<String, Object>();
    argMap.put(RESOURCE_LOCATION_ARG, resource.getLocation());
    // A null list is stored as an empty list, which execute treats as clearing the property. The
    // list is copied into a new ArrayList before it is serialized.
    argMap.put(ALIGNMENTS_ARG, alignments == null ? new ArrayList<String>() : new ArrayList<String>(alignments));
    task.setArguments(ObjectSerializer.serializeObject(argMap));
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
    return DISPLAY_NAME;
  }

  @Override
  public String getStatusSummary(String strLocale)
  {
    BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_content");
    // The summary is the cs_content bundle's subject string.
    return csBundle.getString("queued.operation.alignment.cleanup.subject");
  }

  @Override
  public boolean isEmailEnabled()
  {
    return _isEmailEnabled;
  }

  @Override
  public boolean isDeleteTaskImmediately()
  {
    // Returning true asks the queue to delete the task as soon as it has run.
    return true;
  }
}
