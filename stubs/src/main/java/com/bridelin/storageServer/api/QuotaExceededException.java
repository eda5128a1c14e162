// Stand-in for the storage server's QuotaExceededException: thrown when new content would exceed a directory quota.
package com.bridelin.storageServer.api;

public class QuotaExceededException extends StorageServerException
{
  public QuotaExceededException() { super(); }
  public QuotaExceededException(String message) { super(message); }
  public QuotaExceededException(String message, Throwable cause) { super(message, cause); }
  public QuotaExceededException(Throwable cause) { super(cause); }
}
