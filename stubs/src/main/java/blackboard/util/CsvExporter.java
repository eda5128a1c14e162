// Stand-in for the host platform's CsvExporter: writes rows of values to a CSV file.
package blackboard.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

public class CsvExporter
{
  private final File _file;
  private final String _encoding;
  private final char _separator;
  private final char _quote;
  private final char _escape;
  private final String _lineEnd;
  private Writer _writer;

  /** The file is opened (and emptied) at the first row written. */
  public CsvExporter(File file, String encoding, char separator, char quote, char escape, String lineEnd)
  {
    _file = file;
    _encoding = encoding;
    _separator = separator;
    _quote = quote;
    _escape = escape;
    _lineEnd = lineEnd;
  }

  /** Writes one row: each value quoted, with quote and escape characters in it escaped; a null value is written empty. */
  public void write(String[] values) throws IOException
  {
    if (_writer == null)
    {
      _writer = new OutputStreamWriter(new FileOutputStream(_file), _encoding);
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++)
    {
      if (i > 0)
      {
        sb.append(_separator);
      }
      sb.append(_quote);
      String v = values[i] == null ? "" : values[i];
      for (int j = 0; j < v.length(); j++)
      {
        char c = v.charAt(j);
        if (c == _quote || c == _escape)
        {
          sb.append(_escape);
        }
        sb.append(c);
      }
      sb.append(_quote);
    }
    sb.append(_lineEnd);
    _writer.write(sb.toString());
  }

  /** Flushes and closes the file; does nothing when no row was written. */
  public void close()
  {
    IOUtils.closeQuietly(_writer);
    _writer = null;
  }
}
