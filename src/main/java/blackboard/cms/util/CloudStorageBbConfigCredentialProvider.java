/*
 * Supplies AWS credentials built from the access id and secret key in the Blackboard configuration
 * properties, read fresh on every getCredentials call.
 */
package blackboard.cms.util;

import blackboard.platform.config.ConfigurationServiceFactory;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

/**
 * AWS CredentialProvider implementation that obtains credentials from the
 * bb-config.properties file.
 */
public class CloudStorageBbConfigCredentialProvider implements AWSCredentialsProvider
{
  @Override
  public AWSCredentials getCredentials()
  {
    String accessKey = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.bridelin.s3.access.id");
    String secretKey = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.bridelin.s3.secret.key");

    return new BasicAWSCredentials(accessKey, secretKey);
  }

  /**
   * Nothing is cached, so refresh has no work; the next getCredentials call rereads both
   * properties.
   */
  @Override
  public void refresh()
  {
  }
}
