/*
 * Copies two of a parent directory's "blackboard.com" settings, versioning and tracking, down to
 * an entry created by task operation type 12. fileSystemEntryCreated looks up the new entry and
 * its parent in the current virtual server. It then calls checkInheritance once per setting,
 * passing the property name, the two parent values that count and a callback. A child directory
 * copies the parent's value only when it is the folders-and-subfolders value. Any other entry runs
 * the callback for either value, which turns on revisioning or logging for the file.
 */
package blackboard.cms.events;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BlackboardFileMetaData;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

/**
 * Responsible for inheriting properties for file system entries when created through WebDAV
 */
public class PropertyInheritanceWebdavListener extends FileSystemEntryListener implements FileSystemEntryCreatedListener
{
  /**
   * Applies the parent directory's versioning and tracking settings to the newly created entry.
   */
  @Override
  public void fileSystemEntryCreated(com.bridelin.security.api.Context ctx, FileSystemEntryCreatedEvent event)
  {
    try {
      // only entries created by task operation type 12 are handled here
      if (event.getTaskOperationType() != 12) {
        return;
      }
      String entryName = event.getFileSystemEntryName();

      VirtualServer virtualServer = BridelinContextUtil.getVirtualServer();
      FileSystemEntry fse = FileSystem.findEntry(virtualServer, entryName, false, ctx);

      if (null != fse) {
        // The parent path comes from the found entry's full name, not from the event name.
        String parentName = FileSystemUtil.getParentFullName(fse.getName());
        FileSystemEntry parentFse = FileSystem.findEntry(virtualServer, parentName, false, ctx);

        // Versioning is checked before tracking, and each check reads the parent's property on its
        // own.
        checkInheritance(fse,
                         parentFse,
                         "versioning_allfiles_or_allfilesrecursive",
                         BlackboardFileMetaData.VersioningOption.allFilesInFolderAndSubfolders.toString(),
                         BlackboardFileMetaData.VersioningOption.allFilesInFolderOnly.toString(),
                         ctx,
                         () -> {
                           // checkInheritance runs this callback only when the entry is not a
                           // FileSystemDirectory.
                           try {
                             ((FileSystemFile) fse).setFileRevisionable(true);
                           } catch (BridelinException e) {
                             // The error is logged and swallowed, so the tracking check below
                             // still runs.
                             LogServiceFactory.getInstance().logError("Error setting setFileRevisionable", e);
                           }
                         });

        checkInheritance(fse,
                         parentFse,
                         "tracking_allfiles_or_allfilesrecursive",
                         BlackboardFileMetaData.TrackingOption.allFilesInFolderAndSubfolders.toString(),
                         BlackboardFileMetaData.TrackingOption.allFilesInFolderOnly.toString(),
                         ctx,
                         () -> {
                           try {
                             ((FileSystemFile) fse).setFileLogging(true);
                           } catch (BridelinException e) {
                             LogServiceFactory.getInstance().logError("Error setting setFileLogging", e);
                           }
                         });
      }

    } catch (BridelinException xe) {
      // A BridelinException from a lookup or from either checkInheritance call ends handling at
      // that point. For example, a failure in the versioning check skips tracking. The exception
      // is logged and not rethrown.
      LogServiceFactory.getInstance().logError("Error looking up filesystem entry", xe);
    }
  }

  /**
   * Applies one inherited setting to fse. Nothing happens when the parent lacks the property;
   * otherwise the outcome depends on the parent's value and on whether fse is a directory.
   */
  private void checkInheritance(FileSystemEntry fse,
                                FileSystemEntry parentFse,
                                String propName,
                                String filesAndFolders,
                                String filesOnly,
                                Context ctx,
                                Runnable fileCallback) throws BridelinException
  {
    PropertyDefinition propDef = PropertyDefinitionManager.findPropertyDefinition("blackboard.com", propName, ctx);
    Property parentProp = parentFse.getProperty(propDef, true, ctx);

    if (parentProp != null) {
      String parentPropValue = parentProp.getValue();
      if (fse instanceof FileSystemDirectory) {
        // Directories inherit only the recursive value. For example, a parent holding
        // allFilesInFolderOnly gives a child directory nothing, but a child file still runs the
        // callback.
        if (filesAndFolders.equals(parentPropValue)) {
          Property currentFseProp = fse.getProperty(propDef, true, ctx);
          // The property is added when the directory lacks it and rewritten only when its value
          // differs, so an equal value is left as it is.
          if (currentFseProp == null) {
            fse.addProperty(propDef, parentPropValue, false, ctx);
          } else if (!currentFseProp.getValue().equals(parentPropValue)) {
            currentFseProp.setPropertyValue(parentPropValue, true, ctx);
          }
        }
      } else if ((filesAndFolders.equals(parentPropValue) || (filesOnly.equals(parentPropValue)))) {
        fileCallback.run();
      }
    }
  }

  @Override
  public boolean isAsynchronous()
  {
    return false;
  }

  @Override
  public boolean isDefaultEnabled()
  {
    return true;
  }

  @Override
  public String getRegistryKey()
  {
    return "bb.listener.webdavpropertyinheritance";
  }
}
