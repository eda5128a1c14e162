package blackboard.platform.contentsystem.data.artifact;

/**
 * An artifact that a course tool saves as a content system file: an HTML file with its artifact
 * type, which the tool's text then embeds.
 */
public interface ArtifactFile
{
}
