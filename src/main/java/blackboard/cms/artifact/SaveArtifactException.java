package blackboard.cms.artifact;

/**
 * An artifact could not be saved; the type tells why.
 */
public class SaveArtifactException extends Exception
{
  private static final long serialVersionUID = 1L;

  public enum Type
  {
    DUPLICATE_NAME, ENTRY_LOCKED, INVALID_STRING_IN_NAME, QUOTA_EXCEEDED_ERROR, NOT_ALLOWED_TO_ADD_TO_CONTENT_AREA,
    INSUFFICIENT_PERMISSION
  }

  private final Type _type;

  public SaveArtifactException(Type type)
  {
    super(type.name());
    _type = type;
  }

  public SaveArtifactException(Type type, Throwable cause)
  {
    super(type.name(), cause);
    _type = type;
  }

  /**
   * @param message the localized message for the user
   */
  public SaveArtifactException(Type type, String message, Throwable cause)
  {
    super(message, cause);
    _type = type;
  }

  public Type getType()
  {
    return _type;
  }
}
