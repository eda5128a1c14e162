package blackboard.platform.contentsystem.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * The alignments of content system resources and course items to goals (standards, objectives),
 * by item id and goal id.
 */
public interface AlignmentManagerWrapper
{
  /** @return the ids of the goals the item is aligned to, in the order they were added */
  List<String> loadAlignments(Id itemId) throws PersistenceException;

  /** Aligns the target item to every goal of the source item that it is not aligned to yet. */
  void copyAlignments(Id sourceItemId, Id targetItemId) throws PersistenceException;

  /** Removes the item's alignment to the goal. */
  void removeAlignment(Id itemId, String goalId) throws PersistenceException;

  /** Removes every alignment of the item with this external id. */
  void removeAlignmentByItemId(String itemId) throws PersistenceException;
}
