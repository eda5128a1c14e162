// Stand-in for the storage server's S3 location configuration: bucket, endpoint, credentials, encryption and signed-URL settings, built with its Builder.
package com.bridelin.common.api;

public class AwsCloudStorageConfig extends CloudStorageConfig
{
  public enum EncryptionMode
  {
    NONE, SSE_S3, SSE_KMS
  }

  private long _writeCacheSize;
  private String _bucketName;
  private String _endpoint;
  private String _relativePath;
  private boolean _pathStyleAccessEnabled;
  private String _customCredentialsProviderClass;
  private String _accessId;
  private String _secretKey;
  private boolean _iamRole;
  private EncryptionMode _encryptionMode = EncryptionMode.NONE;
  private String _awsKmsKeyId;
  private int _sizeOfS3ConnectionPool;
  private int _timeToReloadS3ClientInMillis;
  private boolean _signedURLEnabled;
  private int _signedUrlDefaultExpirationMinutes;
  private int _signedUrlRangeRequestExpirationMinutes;
  private String[] _mimeTypesExcludedFromSignedUrl = new String[0];
  private String[] _userAgentsExcludedFromSignedUrl = new String[0];
  private String[] _userAgentWhitelist = new String[0];

  public long getWriteCacheSize() { return _writeCacheSize; }
  public String getBucketName() { return _bucketName; }
  public String getEndpoint() { return _endpoint; }
  public String getRelativePath() { return _relativePath; }
  public boolean isPathStyleAccessEnabled() { return _pathStyleAccessEnabled; }
  public String getCustomCredentialsProviderClass() { return _customCredentialsProviderClass; }
  public String getAccessId() { return _accessId; }
  public String getSecretKey() { return _secretKey; }
  public boolean isIAMRole() { return _iamRole; }
  public EncryptionMode getEncryptionMode() { return _encryptionMode; }
  public String getAwsKmsKeyId() { return _awsKmsKeyId; }
  public int getSizeOfS3ConnectionPool() { return _sizeOfS3ConnectionPool; }
  public int getTimeToReloadS3ClientInMillis() { return _timeToReloadS3ClientInMillis; }
  public boolean isSignedURLEnabled() { return _signedURLEnabled; }
  public int getSignedUrlDefaultExpirationMinutes() { return _signedUrlDefaultExpirationMinutes; }
  public int getSignedUrlRangeRequestExpirationMinutes() { return _signedUrlRangeRequestExpirationMinutes; }
  public String[] getMimeTypesExcludedFromSignedUrl() { return _mimeTypesExcludedFromSignedUrl.clone(); }
  public String[] getUserAgentsExcludedFromSignedUrl() { return _userAgentsExcludedFromSignedUrl.clone(); }

  @Override
  public AwsCloudStorageConfig copy()
  {
    AwsCloudStorageConfig c = new AwsCloudStorageConfig();
    c._writeCacheSize = _writeCacheSize; c._bucketName = _bucketName; c._endpoint = _endpoint;
    c._relativePath = _relativePath; c._pathStyleAccessEnabled = _pathStyleAccessEnabled;
    c._customCredentialsProviderClass = _customCredentialsProviderClass; c._accessId = _accessId;
    c._secretKey = _secretKey; c._iamRole = _iamRole; c._encryptionMode = _encryptionMode;
    c._awsKmsKeyId = _awsKmsKeyId; c._sizeOfS3ConnectionPool = _sizeOfS3ConnectionPool;
    c._timeToReloadS3ClientInMillis = _timeToReloadS3ClientInMillis; c._signedURLEnabled = _signedURLEnabled;
    c._signedUrlDefaultExpirationMinutes = _signedUrlDefaultExpirationMinutes;
    c._signedUrlRangeRequestExpirationMinutes = _signedUrlRangeRequestExpirationMinutes;
    c._mimeTypesExcludedFromSignedUrl = _mimeTypesExcludedFromSignedUrl.clone();
    c._userAgentsExcludedFromSignedUrl = _userAgentsExcludedFromSignedUrl.clone();
    c._userAgentWhitelist = _userAgentWhitelist.clone();
    return c;
  }

  public static class Builder
  {
    private final AwsCloudStorageConfig _c = new AwsCloudStorageConfig();

    public Builder withWriteCacheSize(long size) { _c._writeCacheSize = size; return this; }
    public Builder withBucketName(String bucket) { _c._bucketName = bucket; return this; }
    public Builder withEndPoint(String endpoint) { _c._endpoint = endpoint; return this; }
    public Builder withRelativePath(String path) { _c._relativePath = path; return this; }
    public Builder withPathStyleAccessEnabled(boolean enabled) { _c._pathStyleAccessEnabled = enabled; return this; }
    public Builder withCustomCredentialsProviderClass(String className) { _c._customCredentialsProviderClass = className; return this; }
    public Builder withAccessId(String accessId) { _c._accessId = accessId; return this; }
    public Builder withSecretKey(String secretKey) { _c._secretKey = secretKey; return this; }
    public Builder withIAMRole() { _c._iamRole = true; return this; }
    public Builder withSizeOfS3ConnectionPool(int size) { _c._sizeOfS3ConnectionPool = size; return this; }
    public Builder withTimeToReloadS3ClientInMillis(int millis) { _c._timeToReloadS3ClientInMillis = millis; return this; }

    public Builder withServerSideEncryption(AwsServerSideEncryptionConfig config)
    {
      _c._encryptionMode = config.getMode();
      _c._awsKmsKeyId = config.getKmsKeyId();
      return this;
    }

    public Builder withSignedUrl(int defaultExpirationMinutes, int rangeRequestExpirationMinutes,
                                 String[] excludedMimeTypes, String[] excludedUserAgents, String[] userAgentWhitelist)
    {
      _c._signedURLEnabled = true;
      _c._signedUrlDefaultExpirationMinutes = defaultExpirationMinutes;
      _c._signedUrlRangeRequestExpirationMinutes = rangeRequestExpirationMinutes;
      _c._mimeTypesExcludedFromSignedUrl = excludedMimeTypes.clone();
      _c._userAgentsExcludedFromSignedUrl = excludedUserAgents.clone();
      _c._userAgentWhitelist = userAgentWhitelist.clone();
      return this;
    }

    public Builder withSignedUrlDisabled()
    {
      _c._signedURLEnabled = false;
      return this;
    }

    public AwsCloudStorageConfig build()
    {
      return _c.copy();
    }
  }
}
