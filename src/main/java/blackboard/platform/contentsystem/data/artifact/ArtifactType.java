package blackboard.platform.contentsystem.data.artifact;

/**
 * Kinds of artifacts, stored in the "artifact_type" metadata of an artifact file by their name.
 */
public enum ArtifactType
{
  ASSIGNMENT("assignment"), BLOG("blog"), DISCUSSION("discussion"), JOURNAL("journal"), PORTFOLIO("portfolio"), WIKI("wiki");

  private final String _name;

  ArtifactType(String name)
  {
    _name = name;
  }

  /** @return the name stored in the file's metadata */
  public String getName()
  {
    return _name;
  }

  /** @return the type of this name (case does not matter), null for an unknown name */
  public static ArtifactType fromName(String name)
  {
    if (name == null)
    {
      return null;
    }
    for (ArtifactType type : values())
    {
      if (type._name.equalsIgnoreCase(name.trim()))
      {
        return type;
      }
    }
    return null;
  }
}
