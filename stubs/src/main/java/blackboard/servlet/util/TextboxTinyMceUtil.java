// Stand-in for the host platform's editor utilities: where an editor math image is kept.
package blackboard.servlet.util;

public class TextboxTinyMceUtil
{
  /**
   * The location of a math image made by the editor's math plug-in: the default location, unless the
   * text is math markup from that plug-in and a source location is given.
   */
  public static String getWirisMathmlImageLocation(String text, String source, String defaultLocation)
  {
    if (text != null && text.contains("<math") && source != null && !source.isEmpty())
    {
      return source;
    }
    return defaultLocation;
  }
}
