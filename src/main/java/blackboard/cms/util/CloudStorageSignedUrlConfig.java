package blackboard.cms.util;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.cloud.CloudManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Reads and writes the signed URL settings: expiration bounds, the user agents to exclude, and the
 * MIME types to exclude.
 */
public class CloudStorageSignedUrlConfig {
    /**
     * Registry key for the minutes returned by signedUrlExpiration. The value is stored as a
     * decimal string.
     */
    static String DEFAULT_SIGNED_URL_EXPIRATION_CONFIG = "bridelin.signed.url.expiration.default.minutes";
    private static String SIGNED_URL_DISABLED_USER_AGENTS = "bridelin.signed.url.disabled.user.agents";
    private static String SIGNED_URL_DISABLED_MIME_TYPES = "bridelin.signed.url.disabled.mime.types";
    /**
     * Inclusive upper bound for setSignedUrlExpiration, in minutes (1440 minutes is 24 hours).
     */
    private static int SIGNED_URL_MAX_EXPIRATION = 1440;

    // these represent regexes of user agents we know the player are using.
    private static List<String> SIGNED_URL_WHITELIST_REGEX = Arrays.asList(
            "AppleCoreMedia.*"
            , "blackboard ally.*"
            , "com\\.apple\\.WebKit\\.Networking\\..*" // safari
            , "Dalvik.*" // android
            , "Dispatch.*" //Android Media Player
            , "Microsoft.*" // Windows SMP
            , "Mozilla.*" // firefox
            , "NSPlayer.*" // windows non SMP
            , "Outlook.*" // preview
            , "platform.*" //iOS
            , "Safari.*" // safari on macosx
            , "VLC.*" // VLC
            , "Windows\\-Media\\-Player.*" // windows 7
    );

    private static int getIntConfig(String property, int defaultValue) {
        String configValue = ConfigurationServiceFactory.getInstance().getBbProperty(property);
        if (StringUtil.notEmpty(configValue)) {
            // The default applies only when the value is null or empty. A non-numeric value throws
            // NumberFormatException.
            return Integer.parseInt(configValue);
        }

        return defaultValue;
    }

    /**
     * Expiration time (in minutes) read from the bb config, 180 if not set. This timeout is added to the
     * current time and set as the link's expiration period.
     */
    public static int urlExpirationConfigValue() {
        return getIntConfig("bbconfig.appserver.bridelin.s3.signed.urls.expiration.min", 180);
    }

    public static boolean usePathStyleAccess(String bucketName) {
        // Bucket names with a dot use path-style URLs. In a virtual-hosted host name the dots add
        // extra labels, which a wildcard TLS certificate does not match.
        return bucketName.contains(".");
    }

    /**
     * Get min expiration time in minutes.
     */
    public static int urlExpirationMinMinutes() {
        // in production use the configured value.
        // otherwise be as small as possible, to support quick integration tests.
        if (((CloudManager) CloudManager.Factory.getInstance()).isProductionMode()) {
            return urlExpirationConfigValue();
        } else {
            return 1;
        }
    }

    /**
     * Upper bound for the configurable expiration time in minutes.
     */
    public static int urlExpirationMaxMinutes() {
        return SIGNED_URL_MAX_EXPIRATION;
    }

    /**
     * Signed Url Expiration returns the value as a 'min-per-token'
     */
    public static int signedUrlExpiration() {
        // Falls back to 360 minutes when the registry has no value. A stored value that is not an
        // integer throws NumberFormatException.
        return Integer.parseInt(SystemRegistryUtil.getString(DEFAULT_SIGNED_URL_EXPIRATION_CONFIG, "360"));
    }

    public static void setSignedUrlExpiration(int newValue) {
        // Both bounds are inclusive. With the production default the accepted range is 180 to
        // 1440. Outside production it is 1 to 1440.
        if (newValue > urlExpirationMaxMinutes() || newValue < urlExpirationMinMinutes()) {
            throw new IllegalArgumentException("Value is not in required range");
        }
        SystemRegistryUtil.setString(DEFAULT_SIGNED_URL_EXPIRATION_CONFIG, String.valueOf(newValue));
    }

    /**
     * Return a list of UserAgent that we do not want registered for this.
     * default(empty string) means that there is nothing in there.
     */
    public static List<String> disabledUserAgents() {
        String regValue = SystemRegistryUtil.getVarLengthString(SIGNED_URL_DISABLED_USER_AGENTS, null);
        List<String> result = new ArrayList<>();

        if (StringUtil.notEmpty(regValue)) {
            // Accepts both LF and CRLF separators, matching the "\n" join in
            // setDisabledUserAgents. A null or empty value yields an empty, mutable list.
            result.addAll(Arrays.asList(regValue.split("\\r?\\n")));
        }

        return result;
    }

    public static List<String> userAgentWhiteList() {
        return SIGNED_URL_WHITELIST_REGEX;
    }

    public static void setDisabledUserAgents(List<String> agents) {
        // store them in the registry
        String regValue = String.join("\n", agents);
        SystemRegistryUtil.setVarLengthString(SIGNED_URL_DISABLED_USER_AGENTS, regValue);
    }

    /**
     * Return the mime types stored in the registry that are blacklisted from being signed,
     * without the ones already disabled by default.
     */
    public static List<String> disabledMimeTypesOverrides() {
        String regValue = SystemRegistryUtil.getVarLengthString(SIGNED_URL_DISABLED_MIME_TYPES, null);
        List<String> result = new ArrayList<>();

        if (StringUtil.notEmpty(regValue)) {
            // Duplicates are dropped first because List.remove below takes out only the first
            // match. Stored order is not kept.
            result.addAll(new HashSet<>(Arrays.asList(regValue.split("\\r?\\n"))));
        }

        // if the item is in disabledMimeTypesDefaults, remove it from the custom list.
        for (String defaultDisabled : disabledMimeTypesDefaults()) {
            result.remove(defaultDisabled);
        }
        for (String defaultDisabled : disabledMimeTypesDefaultsFromConfig()) {
            result.remove(defaultDisabled);
        }
        return result;
    }

    /**
     * Return a set of mime types that are blacklisted from being signed.
     */
    protected static List<String> disabledMimeTypes() {
        // The overrides list is a fresh ArrayList, so appending to it leaves the cached defaults
        // untouched. A type present in both default sources appears twice.
        List<String> result = disabledMimeTypesOverrides();
        result.addAll(disabledMimeTypesDefaults());
        result.addAll(disabledMimeTypesDefaultsFromConfig());
        return result;
    }

    private static List<String> DISABLED_MIME_TYPES = null;

    // disabled in addition to the filtered mime types of FileFilterConfigurationService
    protected static List<String> MIME_DISABLED_ADDITIONS = Arrays.asList
            (
                    "application/javascript"
                    , "application/ecmascript"
                    , "application/svg+xml"
                    , "application/x-ecmascript"
                    , "application/x-javascript"
                    , "application/x-shockwave-flash"
                    , "application/xhtml+xml"
                    , "application/xml"
                    , "application/xslt+xml"
                    , "text/ecmascript"
                    , "text/javascript1.0"
                    , "text/javascript1.1"
                    , "text/javascript1.2"
                    , "text/javascript1.3"
                    , "text/javascript1.4"
                    , "text/javascript1.5"
                    , "text/jscript"
                    , "text/livescript"
                    , "text/x-ecmascript"
                    , "text/x-javascript"

                    , "text/xsl"
            );

    public static List<String> disabledMimeTypesDefaultsFromConfig() {
        String extraExclusions = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.bridelin.s3.signed.urls.extra.mimetype.exclusions");
        if (StringUtil.isEmpty(extraExclusions)) {
            return new ArrayList<>();
        }
        // Splits on bare commas without trimming, so "a, b" yields "a" and " b". The returned list
        // is fixed-size.
        return Arrays.asList(extraExclusions.split(","));
    }

    public static List<String> disabledMimeTypesDefaults() {
        // Built once per class load, so later changes to the file filter configuration are not
        // seen. The cached list is shared, and callers must not modify it.
        if (DISABLED_MIME_TYPES == null) {
            List<String> filteredMimeTypes = new ArrayList<>(FileFilterConfigurationService.getInstance().filteredMimeTypes());
            filteredMimeTypes.addAll(MIME_DISABLED_ADDITIONS);
            DISABLED_MIME_TYPES = filteredMimeTypes;
        }
        return DISABLED_MIME_TYPES;
    }

    public static void setDisabledMimeTypes(List<String> agents) {
        // store them in the registry
        String regValue = String.join("\n", agents);
        SystemRegistryUtil.setVarLengthString(SIGNED_URL_DISABLED_MIME_TYPES, regValue);
    }
}
