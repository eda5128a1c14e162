package com.bridelin.webui;

import java.util.Locale;

/**
 * Picks the icon image (a file name under the content-system image folder) for an entry from its
 * MIME type, its lock state and the wanted size. Example: a locked PDF at the large size gives
 * "pdf_locked_lg.gif"; an unknown type at the small size gives "generic_sm.gif".
 */
public class WebuiIcon
{
  /** Sizes the icons come in. */
  public enum IconSize
  {
    StandardSmall("sm"), StandardLarge("lg");

    private final String _suffix;

    IconSize(String suffix)
    {
      _suffix = suffix;
    }

    String getSuffix()
    {
      return _suffix;
    }
  }

  private static final String EXTENSION = ".gif";

  private WebuiIcon()
  {
  }

  /**
   * @param mimeType the entry's MIME type; the web UI's own "xythoswebui/folder" and
   *          "xythoswebui/artifact" name folders and artifacts; null or empty gives the generic icon
   * @param isLocked whether the entry has locks
   * @param size the wanted size
   * @return the icon's file name
   */
  public static String getIcon(String mimeType, boolean isLocked, IconSize size)
  {
    StringBuilder sb = new StringBuilder(getIconType(mimeType));
    if (isLocked)
    {
      sb.append("_locked");
    }
    sb.append('_').append((size == null ? IconSize.StandardSmall : size).getSuffix()).append(EXTENSION);
    return sb.toString();
  }

  private static String getIconType(String mimeType)
  {
    if (mimeType == null || mimeType.length() == 0)
    {
      return "generic";
    }
    String type = mimeType.toLowerCase(Locale.ENGLISH);
    int semicolon = type.indexOf(';');
    if (semicolon >= 0)
    {
      type = type.substring(0, semicolon).trim();
    }
    if (type.equals("xythoswebui/folder"))
    {
      return "folder";
    }
    if (type.equals("xythoswebui/artifact"))
    {
      return "artifact";
    }
    if (type.startsWith("image/"))
    {
      return "image";
    }
    if (type.startsWith("audio/"))
    {
      return "audio";
    }
    if (type.startsWith("video/"))
    {
      return "video";
    }
    if (type.equals("text/html") || type.equals("application/xhtml+xml"))
    {
      return "html";
    }
    if (type.equals("application/pdf"))
    {
      return "pdf";
    }
    if (type.equals("application/msword") || type.contains("wordprocessing") || type.contains("opendocument.text"))
    {
      return "word";
    }
    if (type.equals("application/vnd.ms-excel") || type.contains("spreadsheet"))
    {
      return "excel";
    }
    if (type.equals("application/vnd.ms-powerpoint") || type.contains("presentation"))
    {
      return "powerpoint";
    }
    if (type.equals("application/zip") || type.equals("application/x-zip-compressed") || type.equals("application/x-gzip")
        || type.equals("application/x-tar"))
    {
      return "archive";
    }
    if (type.startsWith("text/"))
    {
      return "text";
    }
    return "generic";
  }
}
