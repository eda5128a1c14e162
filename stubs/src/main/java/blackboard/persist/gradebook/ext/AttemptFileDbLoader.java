// Stand-in for the host platform's attempt file loader: loads attempt files from the in-memory grade book store.
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.impl.GradebookStores;

import java.sql.Connection;
import java.util.List;

public interface AttemptFileDbLoader
{
  AttemptFile loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** The files of all attempts on the grade book column; the connection is not used (the files are held in memory). */
  List<AttemptFile> loadByOutcomeDefinitionId(Id outcomeDefinitionId, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final AttemptFileDbLoader INSTANCE = new AttemptFileDbLoader()
    {
      @Override
      public AttemptFile loadById(Id id) throws KeyNotFoundException
      {
        return GradebookStores.ATTEMPT_FILES.loadById(id);
      }

      @Override
      public List<AttemptFile> loadByOutcomeDefinitionId(Id outcomeDefinitionId, Connection con)
      {
        return GradebookStores.ATTEMPT_FILES.loadWhere(af -> Id.isValid(outcomeDefinitionId)
                                                             && outcomeDefinitionId.equals(af.getOutcomeDefinitionId()));
      }
    };

    public static AttemptFileDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

