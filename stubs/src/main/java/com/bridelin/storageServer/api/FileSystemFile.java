// Stand-in for the storage server's file interface: content, versions, MIME type and locks.
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

import java.io.OutputStream;
import java.sql.Timestamp;

/**
 * Declares signatures only; isRevisionable is the one method here declared without
 * BridelinException.
 */
public interface FileSystemFile extends FileSystemEntry
{
  void getFileContent(OutputStream os) throws BridelinException;

  void getFileContentWithoutClosing(OutputStream os, long offset, long length, boolean a, boolean b, boolean c)
    throws BridelinException;

  void closeAfterReadContent() throws BridelinException;

  String getFileMimeType() throws BridelinException;

  int getFileVersion() throws BridelinException;

  int getLatestFileVersion() throws BridelinException;

  int[] getFileVersionIDs() throws BridelinException;

  String getFileRevisionID() throws BridelinException;

  Timestamp getFileVersionCreationTimestamp() throws BridelinException;

  long getSizeOfFileVersion() throws BridelinException;

  void setFileVersionTarget(int versionId) throws BridelinException;

  void deleteFileVersion() throws BridelinException;

  boolean isRevisionable();

  void setFileRevisionable(boolean revisionable) throws BridelinException;

  void setFileLogging(boolean logging) throws BridelinException;

  LockEntry[] getLocks() throws BridelinException;

  void lock(int type, int depth) throws BridelinException;
}
