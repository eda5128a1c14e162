// Stand-in for the storage server's virus scan result: clean, or fixed with the fixed copy.
package com.bridelin.common.api;

public class VirusScanResult
{
  private final boolean _fixed;
  private final String _scanner;
  private final VirusScanFile _fixedFile;

  private VirusScanResult(boolean fixed, String scanner, VirusScanFile fixedFile)
  {
    _fixed = fixed;
    _scanner = scanner;
    _fixedFile = fixedFile;
  }

  public static VirusScanResult fileWasClean()
  {
    return new VirusScanResult(false, null, null);
  }

  public static VirusScanResult fileWasFixed(String scanner, VirusScanFile fixedFile)
  {
    return new VirusScanResult(true, scanner, fixedFile);
  }

  public boolean isFixed() { return _fixed; }
  public VirusScanFile getFixedFile() { return _fixedFile; }
}
