/*
 * Defines an asynchronous task bound to a request wrapper, plus a helper that deletes the
 * content-system files of courses given by primary key. executeRemove turns each key into that
 * course's batch UID and passes all UIDs to the document manager in a single call. call only sets
 * the context and returns the wrapper.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.impl.services.task.AsyncTask;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.processing.ProcessingRequestResponseWrapper;

import com.newrelic.api.agent.Trace;

import java.util.ArrayList;
import java.util.List;

public class RemoveCourseContentTask extends AsyncTask
{
  protected static final String BUNDLE_NAME = "cs_admin";

  public RemoveCourseContentTask()
  {

  }

  public RemoveCourseContentTask(ProcessingRequestResponseWrapper wrapper)
  {
    this();
    setWrapper(wrapper);
  }

  @Override
  @Trace(dispatcher = true)
  public ProcessingRequestResponseWrapper call() throws Exception
  {
    setContext();

    ProcessingRequestResponseWrapper wrapper = (ProcessingRequestResponseWrapper) getWrapper();

    return wrapper;
  }

  /**
   * Null input, or input in which no course loads, removes nothing. Any exception from the removal
   * is logged and swallowed, so callers never see one despite the throws clause.
   */
  public void executeRemove(String[] strIds) throws Exception
  {
    try
    {
      if(strIds != null)
      {
        List<String> courseBatchUids = coursePkToBatchUids(strIds);
        if(!courseBatchUids.isEmpty())
        {
          DocumentManagerEx docMgrEx = ContentSystemServiceExFactory
              .getInstance().getDocumentManagerEx();
          docMgrEx.removeCourseContent(courseBatchUids
              .toArray(new String[courseBatchUids.size()]));
        }
      }
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logError("CS remove failure", exc);
    }
  }

  /**
   * Keeps input order and yields one UID per course that loads. A key with no course, or one whose
   * load fails, is logged and skipped: three keys where the second has no course give two UIDs.
   */
  private List<String> coursePkToBatchUids(String[] coursePks)
  {
    List<String>  results = new ArrayList<String>();
    if(coursePks != null && coursePks.length > 0)
    {
      for(String coursePk : coursePks)
      {
        try
        {
          Course course = CourseDbLoader.Default.getInstance().loadById(Id.generateId(Course.DATA_TYPE, coursePk));
          results.add(course.getBatchUid());
        }
        catch(KeyNotFoundException e)
        {
          LogServiceFactory.getInstance().logError("No course with pk of " + coursePk + " exists.  Course Files folder will not be deleted.");
        }
        catch(PersistenceException e)
        {
          LogServiceFactory.getInstance().logError("Failed to load course with pk of " + coursePk + ".  Course Files folder will not be deleted.");
        }
      }
    }

    return results;
  }
}
