// Stand-in for the storage server's S3 signer plug-in: hands out a signer for each use.
package com.bridelin.bb.api.pluggable;

public interface S3SignerPlugin extends S3CustomSigner
{
  S3CustomSigner getNewPluginInstance();
}
