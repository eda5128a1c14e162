// Stand-in for the storage server's installer helpers: the table of characters allowed as-is in entry names.
package com.bridelin.installer.util;

public class InstallerUtil
{
  private static final boolean[] m_okChars = new boolean[128];

  static
  {
    for (char c = 'a'; c <= 'z'; c++) m_okChars[c] = true;
    for (char c = 'A'; c <= 'Z'; c++) m_okChars[c] = true;
    for (char c = '0'; c <= '9'; c++) m_okChars[c] = true;
    for (char c : "-_.".toCharArray()) m_okChars[c] = true;
  }

  private InstallerUtil()
  {
  }
}
