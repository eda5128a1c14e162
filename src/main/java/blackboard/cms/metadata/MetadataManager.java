package blackboard.cms.metadata;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Form;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Reads and writes the metadata of content-system entries, and carries it to and from the
 * metadata files ("&lt;file&gt;.xml") of course packages.
 */
public interface MetadataManager
{
  /**
   * The entry's metadata, read in a context of its own.
   */
  XythosMetadata load(FileSystemEntry entry) throws BridelinException;

  XythosMetadata load(FileSystemEntry entry, Context ctx) throws BridelinException;

  /**
   * Writes every attribute of the metadata onto the entry, in a context of its own.
   */
  void save(XythosMetadata metadata, FileSystemEntry entry) throws BridelinException;

  /**
   * Same, for the entry found by its id or path.
   */
  void save(XythosMetadata metadata, String bridelinId) throws PersistenceException;

  /**
   * Metadata whose attributes are the given properties, name to value.
   */
  XythosMetadata convertFromProperties(Properties props);

  /**
   * Field id (external string) to the id of the form that holds the field, over the given forms.
   */
  HashMap<String, Id> getFormAttributeMapping(List<Form> forms);

  /**
   * The original file name recorded in a metadata file; "" when it has none or cannot be read.
   */
  String getFileNameFromMetadataFile(File metadataFile);

  /**
   * Writes the metadata recorded in the file onto the entry.
   *
   * @param overwrite whether recorded values replace values the entry already has
   * @param ctx the context to use; null to use one of its own
   */
  void loadFromFile(FileSystemEntry entry, File metadataFile, boolean overwrite, Context ctx) throws PersistenceException;

  /**
   * Writes the entry's file name and metadata into the file.
   */
  void persistToFile(FileSystemEntry entry, File metadataFile, String courseId) throws PersistenceException;
}
