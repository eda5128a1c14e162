/*
 * Claims only requests under the private verification top-level name whose path parses into
 * exactly three parts with "cdnTestDoNotDelete.txt" last, and authorizes every claimed request
 * without further checks.
 */
package blackboard.cms.bridelin.impl;

import blackboard.platform.servlet.ExtensionAuthHandler;

import com.bridelin.storageServer.api.FileSystemUtil;

public class CdnVerificationAuthHandler implements ExtensionAuthHandler
{
  public boolean handlesRequest(String resourcePath)
  {
    if (resourcePath.startsWith(BridelinData.PrivateVerification.getTLDName()))
    {
      String[] parsedURI = FileSystemUtil.parseName(resourcePath);
      if (parsedURI.length == 3)
      {
        return "cdnTestDoNotDelete.txt".equals(parsedURI[2]);
      }
    }
    return false;
  }

  public boolean isAuthorized(String resourcePath)
  {
    return true;
  }
}
