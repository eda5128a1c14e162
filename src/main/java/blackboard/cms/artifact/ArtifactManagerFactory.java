package blackboard.cms.artifact;

import blackboard.cms.artifact.impl.ArtifactManagerImpl;

/**
 * Hands out artifact managers. A manager keeps the state of one save while it runs, so each call
 * gives a new one.
 */
public class ArtifactManagerFactory
{
  private ArtifactManagerFactory()
  {
  }

  public static ArtifactManagerEx getInstance()
  {
    return new ArtifactManagerImpl();
  }
}
