/*
 * Declares metadata handling for content system files and course content. It saves metadata from
 * Properties, from a string or from a field map, together with display preferences. It marshals
 * picker values and user preferences to and from DOM elements, renders metadata as text, and
 * handles alignments and the orphaned-by-location properties. Several operations take a
 * ContentArea to say which area of the course a picker belongs to.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Metadata and alignments of content system files.
 */
public interface MetadataManager
{
  /** The area of a course that a metadata picker belongs to. */
  enum ContentArea
  {
    COURSECONTENT, DISCUSSIONBOARD
  }

  /**
   * Takes the caller's Connection, so the removal is given the connection to work on rather than
   * getting its own.
   */
  void removeSOGAlignmentAttributes(List<Id> sogIdList, Connection conn) throws PersistenceException;

  void saveMetadata(Properties props, String bridelinId) throws PersistenceException;

  void saveMetadataAndUserPreferences(IMetadataPickerUserPreference pref, List<IMetadataPickerAttributeValues> values, Id parentId) throws PersistenceException;

  /**
   * Both marshallers build an Element for the entity inside the given Document. The two
   * unmarshallers below read such elements back.
   */
  Element marshallPickerAttributeValuesElement(Id entityId, Document doc);

  Element marshallPickerUserPreferenceElement(Id entityId, Document doc);

  IMetadataPickerUserPreference unmarshallPickerUserPreferenceElement(Element rootElement);

  List<Object> unmarshallPickerAttributeValuesElement(Element rootElement);

  /**
   * Each of the three rendering methods returns a StringBuilder and may throw any Exception.
   * renderStatic takes no file path; the other two take one.
   */
  StringBuilder renderStatic(Map<String, String> metadataValues, String displayFormatStr) throws Exception;

  void setOrphanedCourseByLocationProperty(String courseId);

  void setOrphanedOrgByLocationProperty(String courseId);

  void propagateCourseObjectAlignments(Content content, String resourcePath) throws PersistenceException;

  StringBuilder renderDynamic(String filePath, Map<String, String> metadataValues, String displayFormatStr) throws Exception;

  StringBuilder getMetadataPickerArtifactValue(String filePath, Map<String, String> metadataValues, String displayFormatStr) throws Exception;

  String getMetadataAttributesContent(String strContent) throws Exception;

  String displayMetadata(Id fileId, String fileName, ContentArea contentArea);

  /**
   * Two overloads with the same file, synchronised, display format and area arguments. One takes
   * the metadata as a string, the other as a map of field ids to values.
   */
  void saveMetadataAndUserPreferences(String metadataString, Id fileId, String synchronised, String displayFormat, ContentArea contentArea) throws PersistenceException;

  void saveMetadataAndUserPreferences(Map<String, String> fieldIdsAndValues, Id fileId, String synchronised, String displayFormat, ContentArea contentArea) throws PersistenceException;
}
