// Stand-in for the storage server's S3 encryption setting: none, S3-managed or KMS with a key id.
package com.bridelin.common.api;

public class AwsServerSideEncryptionConfig
{
  private final AwsCloudStorageConfig.EncryptionMode _mode;
  private final String _kmsKeyId;

  private AwsServerSideEncryptionConfig(AwsCloudStorageConfig.EncryptionMode mode, String kmsKeyId)
  {
    _mode = mode;
    _kmsKeyId = kmsKeyId;
  }

  public static AwsServerSideEncryptionConfig createDefaultS3EncryptionConfig()
  {
    return new AwsServerSideEncryptionConfig(AwsCloudStorageConfig.EncryptionMode.SSE_S3, null);
  }

  public static AwsServerSideEncryptionConfig createKmsEncryptionConfig(String kmsKeyId)
  {
    return new AwsServerSideEncryptionConfig(AwsCloudStorageConfig.EncryptionMode.SSE_KMS, kmsKeyId);
  }

  public static AwsServerSideEncryptionConfig createNoEncryptionConfig()
  {
    return new AwsServerSideEncryptionConfig(AwsCloudStorageConfig.EncryptionMode.NONE, null);
  }

  public AwsCloudStorageConfig.EncryptionMode getMode() { return _mode; }
  public String getKmsKeyId() { return _kmsKeyId; }
}
