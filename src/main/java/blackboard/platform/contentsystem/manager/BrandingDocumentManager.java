/*
 * Declares operations on branding files. Most operations address a folder by a type and name pair;
 * a few take a URI or resource path instead. They cover existence tests, loading and creating
 * files, removing a resource or purging a whole folder, and copying between local directories and
 * private resources. Operations that change storage (remove, purge, create and copy to private
 * resources) also take a link parent id.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import java.io.File;

/**
 * Files of brands and themes, kept in private folders by type and name.
 */
public interface BrandingDocumentManager
{
  boolean folderExists(String type, String name) throws PersistenceException;

  /**
   * Unlike folderExists, this test answers for a folder with contents, not merely a folder that is
   * there.
   */
  boolean isNonEmptyFolder(String type, String name) throws PersistenceException;

  boolean isFileOrNonEmptyFolder(String uri) throws PersistenceException;

  boolean uriExistsAsResource(String uri) throws PersistenceException;

  boolean pathExists(String resourcePath) throws PersistenceException;

  void removeResource(String type, String name, String resource, Id linkParentId) throws PersistenceException;

  void purgeFolder(String type, String name, Id linkParentId) throws KeyNotFoundException, PersistenceException;

  /**
   * The only operation here declared to throw any Exception; the others declare
   * PersistenceException or KeyNotFoundException.
   */
  ResourceFile createFile(String type, String name, File baseDir, File source, Id linkParentId) throws Exception;

  ResourceFile loadFile(String type, String name, String resource) throws KeyNotFoundException, PersistenceException;

  void copyToLocalResources(String type, String name, File target, boolean deleteSource) throws PersistenceException;

  void copyToPrivateResources(String type, String name, File baseDir, File source, Id linkParentId) throws PersistenceException;
}
