package blackboard.cms.platform.contentsystem.bulk;

/** This interface allows the filtration of bulk collected files or directories
 * i.e. entire directories can be omitted from a bulk result by using this filter
 * Or collected files can be omitted from the results
 *
 */
public interface BulkFileProcessorFilter
{
  /**
   * Filter a given collected element.
   * The returns the filtered entry to be included in the overall collection
   * Returning null indicates that this object should be omitted from the collection
   * @param parent the full path of the element 
   * @param entry the entry to filter
   * @return the modified entry to be included in the collection or null to omit the object
   */
  LightweightDirectoryEntry filter(String parent, LightweightDirectoryEntry entry);
}
