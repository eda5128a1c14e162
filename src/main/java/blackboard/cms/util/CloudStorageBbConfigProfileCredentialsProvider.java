/*
 * Supplies AWS credentials by reading a profile name from the Blackboard configuration properties
 * and passing it to the SDK's ProfileCredentialsProvider.
 */
package blackboard.cms.util;

import blackboard.platform.config.ConfigurationServiceFactory;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;

/**
 * AWS CredentialProvider that loads credentials through a ProfileCredentialsProvider
 * using the profile name from bb-config.properties.
 */
public class CloudStorageBbConfigProfileCredentialsProvider implements AWSCredentialsProvider
{
  @Override
  public AWSCredentials getCredentials()
  {
    String profileName = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.bridelin.s3.access.profile");

    // A new provider is built on each call, so a changed profile name takes effect on the next
    // request.
    return new ProfileCredentialsProvider(profileName).getCredentials();
  }

  @Override
  public void refresh()
  {
  }
}
