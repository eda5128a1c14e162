// Stand-in for the storage server's InvalidContentReferenceException: thrown for a content reference that names no stored blob.
package com.bridelin.bb.api.storageServer;

public class InvalidContentReferenceException extends com.bridelin.common.api.BridelinException
{
  public InvalidContentReferenceException() { super(); }
  public InvalidContentReferenceException(String message) { super(message); }
  public InvalidContentReferenceException(String message, Throwable cause) { super(message, cause); }
  public InvalidContentReferenceException(Throwable cause) { super(cause); }
}
