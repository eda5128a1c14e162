// Stand-in for the host platform's grade book tables: the in-memory stores of grade book columns and attempt files.
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.impl.MemoryObjectStore;

public final class GradebookStores
{
  public static final MemoryObjectStore<OutcomeDefinition> OUTCOME_DEFINITIONS =
    new MemoryObjectStore<>(OutcomeDefinition.DATA_TYPE, "Grade book column");
  public static final MemoryObjectStore<AttemptFile> ATTEMPT_FILES = new MemoryObjectStore<>(AttemptFile.DATA_TYPE, "Attempt file");

  private GradebookStores()
  {
  }
}
