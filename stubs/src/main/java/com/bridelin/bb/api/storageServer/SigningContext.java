// Stand-in for the storage server's signing context: why a cloud URL is being signed.
package com.bridelin.bb.api.storageServer;

public class SigningContext
{
  private final String _purpose;

  public SigningContext(String purpose)
  {
    _purpose = purpose;
  }

  public String getPurpose()
  {
    return _purpose;
  }
}
