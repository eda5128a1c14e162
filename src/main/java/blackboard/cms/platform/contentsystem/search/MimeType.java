package blackboard.cms.platform.contentsystem.search;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Kinds of file a search can be limited to, with the content types each stands for. The constant
 * names are those the picker sends as its "mimeType" parameter.
 */
public enum MimeType
{
  IMAGE("image/gif", "image/jpeg", "image/pjpeg", "image/png", "image/bmp", "image/svg+xml", "image/tiff", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        "image/webp"), //$NON-NLS-1$
  AUDIO("audio/mpeg", "audio/mp3", "audio/mp4", "audio/x-wav", "audio/wav", "audio/ogg", "audio/x-ms-wma", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        "audio/aac", "audio/midi"), //$NON-NLS-1$ //$NON-NLS-2$
  VIDEO("video/mpeg", "video/mp4", "video/quicktime", "video/x-msvideo", "video/x-ms-wmv", "video/x-flv", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "video/webm", "video/ogg"); //$NON-NLS-1$ //$NON-NLS-2$

  private final List<String> _mappings;

  MimeType(String... mappings)
  {
    _mappings = Collections.unmodifiableList(Arrays.asList(mappings));
  }

  /**
   * @return the content types of this kind
   */
  public List<String> getMappings()
  {
    return _mappings;
  }
}
