package blackboard.platform.contentsystem.data;

/**
 * One content system file in a listing, by its display values.
 */
public abstract class SimpleCSItem
{
  public abstract String getName();

  public abstract String getPath();

  public abstract String getId();

  public abstract String getAuthors();

  public abstract String getSize();

  public abstract String getArtifactType();
}
