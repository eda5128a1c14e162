// Stand-in for the host platform's conference manager factory: hands out the one conference manager.
package blackboard.data.discussionboard.datamanager;

import blackboard.persist.discussionboard.ConferenceDbLoader;

public class ConferenceManagerFactory
{
  private static final ConferenceManager INSTANCE = id -> ConferenceDbLoader.Default.getInstance().loadById(id);

  public static ConferenceManager getInstance()
  {
    return INSTANCE;
  }
}

