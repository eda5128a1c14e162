/*
 * Maps file names to MIME types for imports: a fixed extension table, filled once when the class
 * initializes, is consulted first, then the JDK's name-based guess, and application/octet-stream
 * covers everything else.
 */
package blackboard.cms.apis;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for bringing files into the content system.
 */
public class FileImport
{
  /** MIME type given to names whose extension is unknown. */
  private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  /**
   * Keys are lowercase extensions without the dot, so getMimeType must lowercase the extension
   * before looking it up.
   */
  private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

  static
  {
    String[][] types = {
        { "txt", "text/plain" }, { "text", "text/plain" }, { "csv", "text/csv" }, { "log", "text/plain" },
        { "htm", "text/html" }, { "html", "text/html" }, { "xhtml", "application/xhtml+xml" },
        { "css", "text/css" }, { "js", "application/javascript" }, { "json", "application/json" },
        { "xml", "text/xml" }, { "xsl", "text/xml" }, { "rtf", "application/rtf" },
        { "pdf", "application/pdf" }, { "zip", "application/zip" }, { "jar", "application/java-archive" },
        { "gz", "application/x-gzip" }, { "tar", "application/x-tar" },
        { "doc", "application/msword" }, { "dot", "application/msword" },
        { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
        { "xls", "application/vnd.ms-excel" },
        { "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
        { "ppt", "application/vnd.ms-powerpoint" }, { "pps", "application/vnd.ms-powerpoint" },
        { "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
        { "odt", "application/vnd.oasis.opendocument.text" },
        { "ods", "application/vnd.oasis.opendocument.spreadsheet" },
        { "odp", "application/vnd.oasis.opendocument.presentation" },
        { "gif", "image/gif" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "jpe", "image/jpeg" },
        { "png", "image/png" }, { "bmp", "image/bmp" }, { "svg", "image/svg+xml" }, { "tif", "image/tiff" },
        { "tiff", "image/tiff" }, { "ico", "image/x-icon" }, { "webp", "image/webp" },
        { "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "ogg", "audio/ogg" }, { "m4a", "audio/mp4" },
        { "mp4", "video/mp4" }, { "m4v", "video/mp4" }, { "mov", "video/quicktime" }, { "avi", "video/x-msvideo" },
        { "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" }, { "wmv", "video/x-ms-wmv" }, { "webm", "video/webm" },
        { "swf", "application/x-shockwave-flash" }, { "class", "application/java-vm" } };
    for (String[] type : types)
    {
      MIME_TYPES.put(type[0], type[1]);
    }
  }

  /**
   * MIME type for a file name or path, chosen by its extension (in any letter case). Unknown or
   * missing extensions give application/octet-stream.
   */
  public static String getMimeType(String fileName)
  {
    // A null name gets the default type rather than an exception.
    if (fileName == null)
    {
      return DEFAULT_MIME_TYPE;
    }
    String name = fileName;
    // Either separator counts, so Windows and URL-style paths both reduce to the last name:
    // C:\docs\Report.PDF becomes Report.PDF.
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (slash >= 0)
    {
      name = name.substring(slash + 1);
    }
    int dot = name.lastIndexOf('.');
    // No dot, or a trailing dot as in "notes.", leaves no extension; a leading dot as in
    // ".profile" still yields "profile" as the extension.
    if (dot < 0 || dot == name.length() - 1)
    {
      return DEFAULT_MIME_TYPE;
    }
    // Locale.ENGLISH keeps lowercasing independent of the default locale, where Turkish rules
    // would turn "TIF" into a dotless form missing from the table; Report.PDF looks up "pdf" and
    // gives application/pdf.
    String mimeType = MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
    if (mimeType == null)
    {
      // Extensions outside the table fall back to URLConnection's guess from the name, which may
      // also be null.
      mimeType = URLConnection.guessContentTypeFromName(name);
    }
    return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
  }
}
