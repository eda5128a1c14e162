package blackboard.cms.artifact;

/**
 * An artifact would embed itself, directly or through other artifacts.
 */
public class CircularReferenceException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * SAVE: the artifact being saved would close a loop. VIEW: a loop was met while resolving
   * embedded artifacts for display.
   */
  public enum Type
  {
    SAVE, VIEW
  }

  private final Type _type;
  private final String _artifactName;

  /**
   * @param artifactName name of the embedded artifact that closes the loop
   */
  public CircularReferenceException(Type type, String artifactName)
  {
    super(type + ": circular reference through artifact " + artifactName);
    _type = type;
    _artifactName = artifactName;
  }

  public Type getType()
  {
    return _type;
  }

  public String getArtifactName()
  {
    return _artifactName;
  }
}
