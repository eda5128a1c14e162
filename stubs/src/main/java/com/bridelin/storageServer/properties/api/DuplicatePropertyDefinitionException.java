// Stand-in for the storage server's DuplicatePropertyDefinitionException: thrown when a property definition of that name already exists.
package com.bridelin.storageServer.properties.api;

public class DuplicatePropertyDefinitionException extends com.bridelin.storageServer.api.StorageServerException
{
  public DuplicatePropertyDefinitionException() { super(); }
  public DuplicatePropertyDefinitionException(String message) { super(message); }
  public DuplicatePropertyDefinitionException(String message, Throwable cause) { super(message, cause); }
  public DuplicatePropertyDefinitionException(Throwable cause) { super(cause); }
}
