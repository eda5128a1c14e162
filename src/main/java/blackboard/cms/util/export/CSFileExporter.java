/*
 * Copies a local file or directory tree into the Content System through one CSContext and returns
 * the Bridelin id URL of each created file and newly created directory. Both public entry points
 * go through exportHelper, which opens the context and hands export either the path or each child
 * of a directory. On any failure exportHelper rolls back and wraps the error in a
 * FileExporterException. export recurses into subdirectories and creates missing destination
 * directories on the way.
 */
package blackboard.cms.util.export;

import blackboard.cms.filesystem.CSContext;
import blackboard.cms.filesystem.CSEntry;
import blackboard.cms.filesystem.CSFile;
import blackboard.cms.filesystem.CSFileSystemException;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.util.IOUtil;
import blackboard.util.export.FileExporter;
import blackboard.util.export.FileExporterException;

import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.webui.BbWebuiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies local files or directory trees into the Content System and returns the Bridelin id URL of
 * each entry it creates.
 */
public class CSFileExporter implements FileExporter {
   public List<String> exportDirectory(String destDir, File dirToExport, boolean overwrite)
   throws FileExporterException
  {
     // No file name is passed because, for a directory, exportHelper names each child after
     // itself, so the destination name goes unused here.
     return exportHelper(destDir, null, dirToExport, overwrite);
  }

  public List<String> exportFile(String destDir, String destFile, File fileToExport,
                           boolean overwrite)
                           throws FileExporterException
  {
    return exportHelper(destDir, destFile, fileToExport, overwrite);
  }

  private List<String> exportHelper(String destDir, String destFilename, 
         File pathToExport, boolean overwrite)
         throws FileExporterException
  {
    if(!pathToExport.exists())
      throw new FileExporterException("File to export does not exist");
    
    List<String> fseList = new ArrayList<String>();
    CSContext csCtx = null;
    try{
      csCtx = CSContext.getContext();
      // The top directory itself is not recreated: exporting /tmp/a holding x and y into /c puts
      // them at /c/x and /c/y.
      if(pathToExport.isDirectory()){
        for(File f : pathToExport.listFiles()){
          fseList.addAll(export(csCtx, destDir, f.getName(), f, overwrite));
        }
      }else{
        fseList.addAll(export(csCtx, destDir, destFilename, pathToExport, overwrite));
      }
    }catch(CSFileSystemException e){
      if(null != csCtx) csCtx.rollback();
      Throwable cause = e.getCause();
      if (cause != null) {
          String nameOfException = cause.getClass().getName();
          // A cause whose class name has Duplicate past its first character yields the
          // DuplicateFile type; other failures get the generic message.
          if (nameOfException.indexOf("Duplicate") > 0) {
              throw new FileExporterException(FileExporterException.Type.DuplicateFile, "File(s) already exist.", e);
          }
      }
      throw new FileExporterException("Exception occured when exporting to Content System", e);
    }catch(Exception e){
      if(null != csCtx) csCtx.rollback();
      throw new FileExporterException("Exception occured when exporting to Content System", e);
    }finally{
      // Runs after success and failure alike; a failed commit triggers a rollback and is not
      // rethrown.
      if(null != csCtx)
        try{ csCtx.commit(); }catch(Exception e){ csCtx.rollback(); }
    }
    return fseList;
  }

  private List<String> export(CSContext ctx, String destDir, String destName, File toExport,
                              boolean overwrite, boolean fromTempReferences)
  throws Exception
  { 
    List<String> fseList = new ArrayList<String>();
    // A path that is neither a file nor a directory yields an empty list.
    if (toExport.isFile()) {
       CSEntry dir = ctx.findEntry(destDir);
       if(dir == null)
       {
         // Only the last path level is created here; its parent is neither looked up nor created.
         dir = ctx.createDirectory(FileSystemUtil.getParentFullName(destDir),
                           FileSystemUtil.getBaseName(destDir));
       }
       InputStream fileIn = new FileInputStream(toExport);
       try {
           CSFile csfile;
           if (fromTempReferences) {
              csfile = ctx.createFileFromTemporaryReference(destDir, destName, fileIn, overwrite);
           } else {
              csfile = ctx.createFile(destDir, destName, fileIn, overwrite);
              // Only plain creation copies the Content System timestamp back onto the local file's
              // modification time; the temporary-reference path leaves it alone.
              toExport.setLastModified(csfile.getLastUpdateTimestamp().getTime());
           }
           fseList.add(BbWebuiUtil.getBridelinIdUrl(csfile.getFileSystemEntry()));

       } finally {
          IOUtil.silentClose(fileIn);
       }
    } else if (toExport.isDirectory()) {
       // An existing directory is reused and its URL is not added, so the result lists only
       // directories this call created.
       CSEntry dir = ctx.findEntry(destDir+"/"+destName);
       if(dir == null)
       {
         dir = ctx.createDirectory(destDir,
                           destName);
         toExport.setLastModified(dir.getLastUpdateTimestamp().getTime());
         fseList.add(BbWebuiUtil.getBridelinIdUrl(dir.getFileSystemEntry()));
       }
       String newDestinationDirectory = dir.getFullPath();

       for(File f : toExport.listFiles()){
         // Children go through the five-argument overload, so they are always created without
         // temporary references.
         fseList.addAll(export(ctx, newDestinationDirectory, f.getName(), f, overwrite));
       }
    }
    return fseList;
  }

  public List<String> export(CSContext ctx, String destDir, String destName, File toExport,
         boolean overwrite)
         throws Exception
  {
    return export(ctx, destDir, destName, toExport, overwrite, false);
  }

  public List<String> exportFromTempReferences(CSContext ctx, String destDir, String destName, File toExport,
                                   boolean overwrite)
                                   throws Exception
    {
      return export(ctx, destDir, destName, toExport, overwrite, true);
  }

  public boolean isExportEnabled() {
      return ContentSystemServiceExFactory.getInstance().isContentSystemEnabled();
  }

}
