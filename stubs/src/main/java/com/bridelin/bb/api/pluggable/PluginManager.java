// Stand-in for the storage server's plug-in manager: keeps the registered S3 signer.
package com.bridelin.bb.api.pluggable;

public class PluginManager
{
  private static final PluginManager INSTANCE = new PluginManager();
  private volatile S3SignerPlugin _signer;

  public static PluginManager getInstance()
  {
    return INSTANCE;
  }

  public void registerS3Signer(S3SignerPlugin signer)
  {
    _signer = signer;
  }

  public S3SignerPlugin getS3Signer()
  {
    return _signer;
  }
}
