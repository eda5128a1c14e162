// Stand-in for the host platform's artifact tag patterns: the current and legacy embedded-artifact tokens and the metadata token.
package blackboard.util;

import java.util.regex.Pattern;

public class ArtifactUtil
{
  /**
   * Current tag "@X@artifact_&lt;id&gt;/pid-&lt;pk1&gt;-dt-&lt;key&gt;-rid-&lt;id&gt;@X@": group 1 is the
   * whole tag, group 2 the request path before the id ("pid-...-rid-"), group 3 the entry id.
   */
  public static final Pattern ARTIFACT_PATTERN =
      Pattern.compile("(@X@artifact_[^/@\\s\"']+/(pid-[^-@/\\s\"']+-dt-[^-@/\\s\"']+-rid-)([^@/\\s\"']+)@X@)");

  /** Legacy tag "@X@artifact_&lt;id&gt;@X@": group 1 is the whole tag, group 2 the entry id. */
  public static final Pattern ARTIFACT_90_ID_PATTERN = Pattern.compile("(@X@artifact_([^@/\\s\"']+)@X@)");

  /**
   * Metadata tag "@X@metadata_&lt;names&gt;#&lt;format&gt;#&lt;request&gt;@X@": group 1 is the whole tag,
   * group 2 the "#"-separated attribute names, display format and file request.
   */
  public static final Pattern METADATA_ARTIFACT_PATTERN = Pattern.compile("(@X@metadata_([^@#]*#[^@#]*#[^@]+)@X@)");
}
