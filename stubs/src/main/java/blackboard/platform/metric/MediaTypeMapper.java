// Stand-in for the host platform's media type mapper: groups MIME types into the file types of the usage reports.
package blackboard.platform.metric;

public class MediaTypeMapper
{
  public static final class Factory
  {
    private static final MediaTypeMapper INSTANCE = new MediaTypeMapper();

    private Factory()
    {
    }

    public static MediaTypeMapper getInstance()
    {
      return INSTANCE;
    }
  }

  /** "image", "video", "audio", "text", "document" or "other". */
  public String getFileType(String mimeType)
  {
    if (mimeType == null)
    {
      return "other";
    }
    String m = mimeType.trim().toLowerCase();
    if (m.startsWith("image/"))
    {
      return "image";
    }
    if (m.startsWith("video/"))
    {
      return "video";
    }
    if (m.startsWith("audio/"))
    {
      return "audio";
    }
    if (m.startsWith("text/"))
    {
      return "text";
    }
    if (m.equals("application/pdf") || m.startsWith("application/msword") || m.startsWith("application/vnd.ms-")
        || m.startsWith("application/vnd.openxmlformats-officedocument") || m.startsWith("application/vnd.oasis.opendocument"))
    {
      return "document";
    }
    return "other";
  }
}
