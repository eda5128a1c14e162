// Stand-in for the host platform's grade book column loader: loads column definitions from the in-memory grade book store.
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

public interface OutcomeDefinitionDbLoader
{
  OutcomeDefinition loadById(Id id) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final OutcomeDefinitionDbLoader INSTANCE = new OutcomeDefinitionDbLoader()
    {
      @Override
      public OutcomeDefinition loadById(Id id) throws KeyNotFoundException
      {
        return GradebookStores.OUTCOME_DEFINITIONS.loadById(id);
      }

      @Override
      public List<OutcomeDefinition> loadByCourseId(Id courseId)
      {
        return GradebookStores.OUTCOME_DEFINITIONS.loadWhere(od -> Id.isValid(courseId) && courseId.equals(od.getCourseId()));
      }
    };

    public static OutcomeDefinitionDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

