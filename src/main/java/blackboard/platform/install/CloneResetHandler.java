package blackboard.platform.install;

/**
 * A part that must reset state the site clone copied over (e.g. rows naming the source site's
 * servers). Implementations are registered under "cloneResetHandler" and called once after a
 * clone.
 */
public interface CloneResetHandler
{
  /**
   * Resets this part's state on the cloned site.
   */
  void onReset();
}
