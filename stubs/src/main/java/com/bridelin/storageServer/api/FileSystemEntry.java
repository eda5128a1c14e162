// Stand-in for the storage server's entry interface: a directory or file as seen through one context.
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

import java.sql.Timestamp;

/**
 * Declares signatures only; each property call takes a lock flag and a Context, and the two delete
 * overloads leave any difference between them to the implementing class.
 */
public interface FileSystemEntry
{
  String getName();

  String getEntryID();

  VirtualServer getVirtualServer();

  UserBase getAccessingUser();

  String getEntryOwnerPrincipalID();

  String getCreatedByPrincipalID() throws BridelinException;

  String getLastUpdatedByPrincipalID();

  Timestamp getCreationTimestamp();

  Timestamp getLastUpdateTimestamp();

  String getFileContentType() throws BridelinException;

  void setFileContentType(String contentType) throws BridelinException;

  long getEntrySize();

  long getTotalSize() throws BridelinException;

  boolean isUserReadable() throws BridelinException;

  boolean hasExistingLocks() throws BridelinException;

  void setOwner(String principalId) throws BridelinException;

  AccessControlEntry getAccessControlEntry(String principalId) throws BridelinException;

  AccessControlEntry[] getPrincipalAccessControlEntries() throws BridelinException;

  void deleteAccessControlEntry(String principalId) throws BridelinException;

  Property getProperty(PropertyDefinition def, boolean lock, Context ctx) throws BridelinException;

  void addProperty(PropertyDefinition def, String value, boolean lock, Context ctx) throws BridelinException;

  void addStringProperty(PropertyDefinition def, String value, boolean lock, Context ctx) throws BridelinException;

  void addTimestampProperty(PropertyDefinition def, Timestamp value, boolean lock, Context ctx) throws BridelinException;

  void addBooleanProperty(PropertyDefinition def, Boolean value, boolean lock, Context ctx) throws BridelinException;

  void deleteProperty(Property prop, boolean lock, Context ctx) throws BridelinException;

  FileSystemEntry copyToLocal(int versionId, VirtualServer vs, String parentName, String name, String ownerId,
                              boolean overwrite) throws BridelinException;

  void move(String parentName, String name, boolean overwrite) throws BridelinException;

  void delete() throws BridelinException;

  void delete(boolean permanently) throws BridelinException;
}
