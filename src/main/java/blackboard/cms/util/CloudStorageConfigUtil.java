package blackboard.cms.util;

import blackboard.cms.bridelin.BridelinContextAction;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.StringUtil;

import com.amazonaws.auth.SystemPropertiesCredentialsProvider;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.AwsCloudStorageConfig;
import com.bridelin.common.api.AwsServerSideEncryptionConfig;
import com.bridelin.common.api.CloudStorageConfig;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for generating cloud storage configuration objects from bb-config
 */
public class CloudStorageConfigUtil
{
  /**
   * Default write cache size, used when the bb-config property is absent. It is 64 × 1024 × 1024
   * and kept as a string because it is passed as the fallback text before parsing.
   */
  private static final String CACHE_SIZE = "67108864";

  /**
   * Because upgradeComplete is true, a bb-config credentials provider is chosen whenever an id/key
   * pair or a profile is configured.
   */
  public static AwsCloudStorageConfig cloudStorageInitialConfig(Properties props) throws Exception
  {
    return cloudStorageConfig(props, null, true);
  }

  /**
   * existingConfig may be null. Only its custom credentials provider class is read, and that
   * decides which provider the new config keeps.
   */
  public static AwsCloudStorageConfig cloudStorageConfig(Properties props, AwsCloudStorageConfig existingConfig, boolean upgradeComplete) throws Exception
  {
    String existingCustomProvider = null;
    if (existingConfig != null)
    {
      existingCustomProvider = existingConfig.getCustomCredentialsProviderClass();
    }

    // Long.parseLong throws NumberFormatException if the property is not a number.
    long cacheSize = Long.parseLong(StringUtil.valueOf(props.getProperty("bbconfig.appserver.bridelin.cloud.write.cache"), CACHE_SIZE));
    String bridelinAccessId = props.getProperty("bbconfig.appserver.bridelin.s3.access.id");
    String bridelinAccessProfile = props.getProperty("bbconfig.appserver.bridelin.s3.access.profile");
    String bridelinSecretKey = props.getProperty("bbconfig.appserver.bridelin.s3.secret.key");
    String bridelinBucket = props.getProperty("bbconfig.appserver.bridelin.s3.bucket");
    String bridelinEndPoint = props.getProperty("bbconfig.appserver.bridelin.s3.endpoint");
    String bridelinFolder = props.getProperty("bbconfig.appserver.bridelin.s3.folder");
    String encryptionMode = props.getProperty("bbconfig.appserver.bridelin.s3.encryption.mode");
    String kmsKeyId = props.getProperty("bbconfig.appserver.bridelin.s3.encryption.kms.keyid");

    AwsCloudStorageConfig.Builder configBuilder = new AwsCloudStorageConfig.Builder()
        .withWriteCacheSize(cacheSize)
        .withBucketName(bridelinBucket)
        .withEndPoint(bridelinEndPoint)
        .withRelativePath(bridelinFolder)
        .withPathStyleAccessEnabled(CloudStorageSignedUrlConfig.usePathStyleAccess(bridelinBucket));

    // Explicit credentials are used only when both id and key are set or a profile is named.
    // Otherwise the IAM role is used.
    if (cloudCredentialsEnabled(props) || StringUtil.notEmpty(bridelinAccessProfile))
    {
      String systemCredProvider = SystemPropertiesCredentialsProvider.class.getCanonicalName();
      String configCredProvider = CloudStorageBbConfigCredentialProvider.class.getCanonicalName();
      String profileCredProvider = CloudStorageBbConfigProfileCredentialsProvider.class.getCanonicalName();

      // When both a profile and an id/key pair are set, the profile provider wins. This branch
      // stores only the provider class name, never the keys themselves.
      if (StringUtil.isEqual(configCredProvider, existingCustomProvider)
          || StringUtil.isEqual(profileCredProvider, existingCustomProvider)
          || upgradeComplete)
      {
        // Existing config already uses a bb-config provider, or the upgrade step is complete
        String provider = StringUtil.notEmpty(bridelinAccessProfile) ? profileCredProvider : configCredProvider;
        configBuilder = configBuilder.withCustomCredentialsProviderClass(provider);
      }
      else if (StringUtil.isEqual(systemCredProvider, existingCustomProvider) && cloudCredentialsEnabled(props))
      {
        // Edge case where the session was started with system credential provider
        System.setProperty("aws.accessKeyId", bridelinAccessId);
        System.setProperty("aws.secretKey", bridelinSecretKey);

        // SystemPropertiesCredentialsProvider reads the two system properties set just above. Both
        // values must be non-null, because System.setProperty rejects a null value.
        configBuilder = configBuilder.withCustomCredentialsProviderClass(systemCredProvider);
      }
      else if (StringUtil.notEmpty(bridelinAccessProfile))
      {
        // A profile is named but no bb-config provider is in place yet, so the profile provider is
        // chosen anyway.
        configBuilder = configBuilder.withCustomCredentialsProviderClass(profileCredProvider);
      }
      else
      {
        // Id and key are stored in the config itself. cloudConfigEqual compares them, so a changed
        // key leads to a modify.
        configBuilder = configBuilder
            .withAccessId(bridelinAccessId)
            .withSecretKey(bridelinSecretKey);
      }
    }
    else
    {
      // No id/key pair and no profile is set, so the instance IAM role is used.
      configBuilder = configBuilder.withIAMRole();
    }

    // getServerSideEncryptionConfig turns an unrecognised mode into a no-encryption config, not an
    // error.
    if (StringUtil.notEmpty(encryptionMode))
    {
      AwsServerSideEncryptionConfig encryptionConfig = getServerSideEncryptionConfig(encryptionMode, kmsKeyId);
      configBuilder = configBuilder.withServerSideEncryption(encryptionConfig);
    }

    String s3ConnectionPoolSize = props.getProperty("bbconfig.appserver.bridelin.s3.conn.pool.size");
    if (StringUtil.notEmpty(s3ConnectionPoolSize))
    {
      // An empty property leaves the builder default. A non-numeric value throws
      // NumberFormatException.
      configBuilder = configBuilder.withSizeOfS3ConnectionPool(Integer.valueOf(s3ConnectionPoolSize));
    }

    String timeToReloadS3ClientMs = props.getProperty("bbconfig.appserver.bridelin.s3.client.reload.ms");
    if (StringUtil.notEmpty(timeToReloadS3ClientMs))
    {
      configBuilder = configBuilder.withTimeToReloadS3ClientInMillis(Integer.valueOf(timeToReloadS3ClientMs));
    }

    if (signedUrlsEnabled(props))
    {
      List<String> disabledMimeTypes = CloudStorageSignedUrlConfig.disabledMimeTypes();
      String[] disabledMimeTypesArray = disabledMimeTypes.toArray(new String[disabledMimeTypes.size()]);

      List<String> disabledUserAgents = CloudStorageSignedUrlConfig.disabledUserAgents();
      String[] disabledUserAgentsArray = disabledUserAgents.toArray(new String[disabledUserAgents.size()]);

      // This is copied into a LinkedList because removeAll mutates it. Disabled agents are dropped
      // from the whitelist: a whitelist of [A, B] with [B] disabled gives [A].
      List<String> userAgentWhitelist = new LinkedList<>(CloudStorageSignedUrlConfig.userAgentWhiteList());
      userAgentWhitelist.removeAll(disabledUserAgents);

      String[] userAgentWhitelistArray = userAgentWhitelist.toArray(new String[userAgentWhitelist.size()]);
      // The same expiration is passed for both the default and the range-request expiration.
      // cloudConfigEqual compares those two values separately.
      configBuilder = configBuilder.withSignedUrl(CloudStorageSignedUrlConfig.signedUrlExpiration(),
          CloudStorageSignedUrlConfig.signedUrlExpiration(),
          disabledMimeTypesArray,
          disabledUserAgentsArray,
          userAgentWhitelistArray);
    }
    else
    {
      // When signing is off, an explicit disabled state is set, so isSignedURLEnabled still
      // compares correctly on the next sync.
      configBuilder = configBuilder.withSignedUrlDisabled();
    }

    return configBuilder.build();
  }

  /**
   * Determines if signed urls are enabled
   *
   * @return True when signed urls are enabled. False otherwise
   */
  public static boolean signedUrlsEnabled()
  {
    return signedUrlsEnabled(ConfigurationServiceFactory.getInstance().getBbProperties());
  }

  /**
   * Checks to see if cloud credentials id & key are enabled
   */
  public static boolean cloudCredentialsEnabled()
  {
    return cloudCredentialsEnabled(ConfigurationServiceFactory.getInstance().getBbProperties());
  }

  /**
   * Checks to see if cloud storage is enabled.
   */
  public static boolean cloudStorageEnabled()
  {
    return cloudStorageEnabled(ConfigurationServiceFactory.getInstance().getBbProperties());
  }

  private static boolean cloudStorageEnabled(Properties props)
  {
    return StringUtil.notEmpty(props.getProperty("bbconfig.appserver.bridelin.s3.endpoint"))
        && StringUtil.notEmpty(props.getProperty("bbconfig.appserver.bridelin.s3.bucket"));
  }

  private static boolean cloudCredentialsEnabled(Properties props)
  {
    return StringUtil.notEmpty(props.getProperty("bbconfig.appserver.bridelin.s3.access.id"))
        && StringUtil.notEmpty(props.getProperty("bbconfig.appserver.bridelin.s3.secret.key"));
  }

  private static boolean signedUrlsEnabled(Properties props)
  {
    String signedUrlsEnabledStatus = props.getProperty("bbconfig.appserver.bridelin.s3.signed.urls.enabled");
    // An unset or empty property means disabled. Only "true", ignoring case, enables signing, and
    // endpoint and bucket must also be set.
    boolean signingEnabledInConfig = StringUtils.isNotEmpty(signedUrlsEnabledStatus) && Boolean.valueOf(signedUrlsEnabledStatus);

    return signingEnabledInConfig && cloudStorageEnabled(props);
  }

  private static AwsServerSideEncryptionConfig getServerSideEncryptionConfig(String encryptionMode, String kmsKeyId) throws InternalException
  {
    // The mode is matched against enum names ignoring case, so "sse_kms" selects KMS with
    // kmsKeyId. Any other value gives no encryption.
    if (AwsCloudStorageConfig.EncryptionMode.SSE_S3.name().equalsIgnoreCase(encryptionMode))
    {
      return AwsServerSideEncryptionConfig.createDefaultS3EncryptionConfig();
    }
    else if (AwsCloudStorageConfig.EncryptionMode.SSE_KMS.name().equalsIgnoreCase(encryptionMode))
    {
      return AwsServerSideEncryptionConfig.createKmsEncryptionConfig(kmsKeyId);
    }

    return AwsServerSideEncryptionConfig.createNoEncryptionConfig();
  }

  /**
   * Extract the cloud storage location (if present) and return it. If more than one cloud storage location exists,
   * throw an exception.
   *
   * @param context the {@link Context}
   * @return the {@link CloudStorageLocation}; or <code>null</code> if none exists
   */
  public static CloudStorageLocation findCloudStorageLocation(Context context) throws Exception
  {
    CloudStorageLocation[] locs = CloudStorageLocation.getAllCloudStorageLocations(context);
    // A null array and an empty array both mean there is no location.
    if (null == locs)
    {
      return null;
    }
    switch (locs.length)
    {
      case 0:
        return null;
      case 1:
        return locs[0];
      default:
        // More than one location is rejected rather than picking one, so callers never modify an
        // arbitrary location.
        throw new Exception("Multiple cloud storage locations are not valid. Please resolve.");
    }
  }

  /**
   * Syncs Bridelin and bb-config property changes. Saves Bridelin properties.
   *
   * @param props bb-config properties
   */
  public static void syncConfig(Properties props)
  {
    // upgradeComplete defaults to false, so an existing system-properties or id/key setup is kept
    // rather than switched to a bb-config provider.
    CloudStorageConfigUtil.syncConfig(props, false);
  }

  /**
   * Syncs Bridelin and bb-config property changes. Saves Bridelin properties.
   *
   * @param props           bb-config properties
   * @param upgradeComplete has the initial upgrade occurred.
   */
  public static void syncConfig(final Properties props, final boolean upgradeComplete)
  {
    // The work runs inside a Bridelin context supplied by the executor. The action has no result, so
    // it returns null.
    BridelinContextExecutor.execute((BridelinContextAction<Object>) ctx -> {
      syncConfig(props, upgradeComplete, ctx);
      return null;
    });
  }

  /**
   * Syncs Bridelin and bb-config property changes. Saves Bridelin properties.
   *
   * @param props    bb-config properties
   * @param context  context used to modify Bridelin props
   */
  public static void syncConfig(Properties props, Context context) throws Exception
  {
    syncConfig(props, false, context);
  }

  /**
   * Syncs Bridelin and bb-config property changes. Saves Bridelin properties.
   *
   * @param props            bb-config properties
   * @param upgradeComplete has the initial upgrade occurred
   * @param context          context used to modify Bridelin props
   */
  public static void syncConfig(Properties props, boolean upgradeComplete, Context context) throws Exception
  {
    CloudStorageLocation storageLocation = CloudStorageConfigUtil.findCloudStorageLocation(context);
    boolean cloudExists = storageLocation != null;

    // Sync only updates an existing location and never creates one.
    if (cloudExists)
    {
      // get cloud original settings and apply it to the new config and then save it
      AwsCloudStorageConfig existingConfig = (AwsCloudStorageConfig) storageLocation.getCopyOfConfig();
      AwsCloudStorageConfig config = CloudStorageConfigUtil.cloudStorageConfig(props, existingConfig, upgradeComplete);

      // anything changed?
      if (!cloudConfigEqual(existingConfig, config))
      {
        // modify runs only when a compared field differs, so an unchanged bb-config causes no
        // write.
        storageLocation.modify(config, context);
      }
    }
  }

  /**
   * Whether all required cloud storage properties are defined in the bb-config
   * file.
   *
   * @param props properties from the bb-config file
   */
  public static boolean hasCloudStorageConfig(Properties props)
  {
    // folder, bucket and endpoint must all be set
    return StringUtil.notEmpty(props.getProperty("bbconfig.appserver.bridelin.s3.folder"))
        && StringUtil.notEmpty(props.getProperty("bbconfig.appserver.bridelin.s3.bucket"))
        && StringUtil.notEmpty(props.getProperty("bbconfig.appserver.bridelin.s3.endpoint"));
  }

  /**
   * Compares all supported AwsCloudStorageConfig fields, credentials included, to determine
   * if a CloudStorageConfig has changed and needs to be updated.
   *
   * @param origConfig    original config
   * @param currentConfig modified config
   * @return true if configs are equal; false otherwise
   * @throws IllegalArgumentException if the original config is not an AwsCloudStorageConfig
   */
  public static boolean cloudConfigEqual(CloudStorageConfig origConfig, AwsCloudStorageConfig currentConfig) throws BridelinException
  {
    // Only AWS configs can be compared; any other type throws IllegalArgumentException. Both array
    // comparisons depend on element order.
    if (origConfig instanceof AwsCloudStorageConfig)
    {
      AwsCloudStorageConfig origAwsConfig = (AwsCloudStorageConfig) origConfig;

      return StringUtil.isEqual(origAwsConfig.getAccessId(), currentConfig.getAccessId())
          && StringUtil.isEqual(origAwsConfig.getBucketName(), currentConfig.getBucketName())
          && StringUtil.isEqual(origAwsConfig.getRelativePath(), currentConfig.getRelativePath())
          && StringUtil.isEqual(origAwsConfig.getEndpoint(), currentConfig.getEndpoint())
          && StringUtil.isEqual(origAwsConfig.getSecretKey(), currentConfig.getSecretKey())
          && StringUtil.isEqual(origAwsConfig.getAwsKmsKeyId(), currentConfig.getAwsKmsKeyId())
          && StringUtil.isEqual(origAwsConfig.getCustomCredentialsProviderClass(), currentConfig.getCustomCredentialsProviderClass())
          && origAwsConfig.getSizeOfS3ConnectionPool() == currentConfig.getSizeOfS3ConnectionPool()
          && origAwsConfig.getTimeToReloadS3ClientInMillis() == currentConfig.getTimeToReloadS3ClientInMillis()
          && origAwsConfig.getEncryptionMode() == currentConfig.getEncryptionMode()
          && origAwsConfig.getWriteCacheSize() == currentConfig.getWriteCacheSize()
          && origAwsConfig.isSignedURLEnabled() == currentConfig.isSignedURLEnabled()
          && Arrays.equals(origAwsConfig.getMimeTypesExcludedFromSignedUrl(), currentConfig.getMimeTypesExcludedFromSignedUrl())
          && Arrays.equals(origAwsConfig.getUserAgentsExcludedFromSignedUrl(), currentConfig.getUserAgentsExcludedFromSignedUrl())
          && origAwsConfig.getSignedUrlDefaultExpirationMinutes() == currentConfig.getSignedUrlDefaultExpirationMinutes()
          && origAwsConfig.getSignedUrlRangeRequestExpirationMinutes() == currentConfig.getSignedUrlRangeRequestExpirationMinutes()
          && origAwsConfig.isPathStyleAccessEnabled() == currentConfig.isPathStyleAccessEnabled();
    }

    throw new IllegalArgumentException("CloudStorageConfig of type: " + origConfig.getClass().getName() + " is not supported by cloudConfigEqual");
  }
}
