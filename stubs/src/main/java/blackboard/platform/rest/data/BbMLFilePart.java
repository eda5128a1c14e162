// Stand-in for the host platform's markup file part: a file that a piece of markup refers to (its src or href value).
package blackboard.platform.rest.data;

public class BbMLFilePart
{
  /** The reference as written in the markup. */
  public static class FileReference
  {
    private final String _rawText;

    public FileReference(String rawText)
    {
      _rawText = rawText;
    }

    public String getRawText()
    {
      return _rawText;
    }
  }

  private final FileReference _fileReference;

  public BbMLFilePart(String reference)
  {
    _fileReference = new FileReference(reference);
  }

  public FileReference getFileReference()
  {
    return _fileReference;
  }
}
