// Stand-in for the storage server's custom S3 signer: extra headers for a signed URL and the URL to redirect to.
package com.bridelin.bb.api.pluggable;

import com.bridelin.bb.api.storageServer.SigningContext;
import com.bridelin.common.api.AwsCloudStorageConfig;

import java.net.URL;
import java.util.Map;

public interface S3CustomSigner
{
  Map<String, String> signUrl(AwsCloudStorageConfig config, String awsKey, long expirationTime,
                              SigningContext signingContext);

  URL redirectUrl(AwsCloudStorageConfig config, URL url);
}
