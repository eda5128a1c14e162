// Stand-in for the storage server's virus scanner interface: the plug-in called on new file content.
package com.bridelin.common.api;

public interface VirusScan2
{
  VirusScanResult scan(VirusScanFile file) throws PlugInException;
}
