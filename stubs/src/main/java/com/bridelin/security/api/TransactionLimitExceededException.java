// Stand-in for the storage server's TransactionLimitExceededException: thrown when one context changes more entries than the transaction limit allows.
package com.bridelin.security.api;

public class TransactionLimitExceededException extends com.bridelin.storageServer.api.StorageServerException
{
  public TransactionLimitExceededException() { super(); }
  public TransactionLimitExceededException(String message) { super(message); }
  public TransactionLimitExceededException(String message, Throwable cause) { super(message, cause); }
  public TransactionLimitExceededException(Throwable cause) { super(cause); }
}
