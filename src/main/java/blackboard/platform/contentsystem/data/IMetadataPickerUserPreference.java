package blackboard.platform.contentsystem.data;

/**
 * How a file's metadata is shown where the file is used.
 */
public interface IMetadataPickerUserPreference
{
  /** Display format of the metadata: a table of labelled values, or inline text. */
  enum FormatType
  {
    TABULAR, INLINE
  }
}
