package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import java.io.InputStream;

/**
 * Private files of a plug-in, kept in a folder of its own; handed out as a proxy that checks the caller's permission.
 */
public interface PlugInDocumentManager
{
  ResourceFolder getFolder(Id pluginId) throws PersistenceException;

  void removeResource(Id pluginId, String pathElement) throws KeyNotFoundException, PersistenceException;

  void purgeFolder(Id pluginId) throws KeyNotFoundException, PersistenceException;

  ResourceFile createFile(Id pluginId, String pathElement, InputStream iStream, IDocumentManager.DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException;

  ResourceFile loadFile(Id pluginId, String pathElement) throws KeyNotFoundException, PersistenceException;
}
