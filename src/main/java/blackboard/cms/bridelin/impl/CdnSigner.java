/*
 * Adds CDN support to storage URLs. signUrl builds an HMAC-SHA256 signature over a canonical query
 * of client id, expiration and key, then returns it with the client id and expiration under header
 * names. redirectUrl swaps the URL's host for the configured CDN host. The secret key spec is
 * built once, on first use, and shared by every instance.
 */
package blackboard.cms.bridelin.impl;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.Base64Codec;
import blackboard.util.CdnUtil;
import blackboard.util.StringUtil;

import com.bridelin.bb.api.pluggable.S3CustomSigner;
import com.bridelin.bb.api.pluggable.S3SignerPlugin;
import com.bridelin.bb.api.storageServer.SigningContext;
import com.bridelin.common.api.AwsCloudStorageConfig;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.utils.URIBuilder;

public class CdnSigner implements S3SignerPlugin
{
  private static final String X_BLACKBOARD_SIGNATURE = "X-Blackboard-Signature";
  private static final String X_BLACKBOARD_EXPIRATION = "X-Blackboard-Expiration";
  private static final String X_BLACKBOARD_CLIENT_ID = "X-Blackboard-Client-Id";
  public static final String CUSTOM_SIGNING_PURPOSE_DISABLE = "bb:disable_signer";

  private static class SingletonKeySpec
  {
    /**
     * Holder idiom: INSTANCE is created on the first obtain() call, so the secret property is read
     * only when signing first happens, and class initialization makes that one-time creation
     * thread-safe.
     */
    private static final class Holder
    {
      private static final SecretKeySpec INSTANCE = createKeySpec();
    }

    private static SecretKeySpec createKeySpec()
    {
      final String secret = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.bridelin.bb.cdn.secret");
      return new SecretKeySpec(secret.getBytes(), "HmacSHA256");
    }

    private static SecretKeySpec obtain()
    {
      return SingletonKeySpec.Holder.INSTANCE;
    }
  }

  public Map<String, String> signUrl(final AwsCloudStorageConfig config, final String awsKey, final long expirationTime, final SigningContext signingContext)
  {
    // A null result means no CDN signature is added, whether the CDN is off or the signing context
    // asks to disable signing.
    if (!CdnUtil.isBridelinCdnEnabled())
    {
      return null;
    }
    final String purpose = signingContext != null ? signingContext.getPurpose() : null;
    if (StringUtil.isEqual(purpose, CUSTOM_SIGNING_PURPOSE_DISABLE))
    {
      return null;
    }
    final String clientId = LicenseManagerFactory.getInstance().getClientId();
    // The field order is what gets signed. For example, client c1, expiration 1000 and key a/b
    // give "clientId=c1&expiration=1000&key=a/b", and any check of the signature has to rebuild
    // this exact string.
    final String canonicalQueries = String.format("clientId=%s&expiration=%d&key=%s",
        clientId,
        expirationTime,
        awsKey);
    final String signature;
    try
    {
      // A fresh Mac is created on each call because Mac instances keep state and are not
      // thread-safe.
      final Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(SingletonKeySpec.obtain());
      final byte[] result = mac.doFinal(canonicalQueries.getBytes());
      signature = Base64Codec.encode(result);
    }
    catch (GeneralSecurityException e)
    {
      throw new NestedRuntimeException(e);
    }
    final Map<String, String> results = new HashMap<>();
    results.put(X_BLACKBOARD_CLIENT_ID, clientId);
    results.put(X_BLACKBOARD_EXPIRATION, Long.toString(expirationTime));
    results.put(X_BLACKBOARD_SIGNATURE, signature);
    return results;
  }

  public URL redirectUrl(final AwsCloudStorageConfig config, final URL url)
  {
    try
    {
      // Only the host is replaced; the scheme, port, path and query of the original URL are kept.
      final URIBuilder builder = new URIBuilder(url.toURI());
      final String cdnHost = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.bridelin.bb.cdn.host");
      builder.setHost(cdnHost);
      return builder.build().toURL();
    }
    catch(Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  public S3CustomSigner getNewPluginInstance()
  {
    return new CdnSigner();
  }
}
