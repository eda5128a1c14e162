/*
 * Adds folder-only queries to Resource: listing the folder's children, optionally recursively;
 * counting its immediate children, either all of them or only the readable ones; and reporting
 * whether it is empty and what its quota is. Each of these may throw PersistenceException.
 */
package blackboard.platform.contentsystem.data;

import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * A folder of the content system.
 */
public interface ResourceFolder extends Resource
{
  List<String> getDirectoryListing() throws PersistenceException;

  List<String> getDirectoryListing(boolean isRecursive) throws PersistenceException;

  int getNumberImmediateChildren() throws PersistenceException;

  int getNumberReadableImmediateChildren() throws PersistenceException;

  boolean isEmpty() throws PersistenceException;

  long getDirectoryQuota() throws PersistenceException;
}
