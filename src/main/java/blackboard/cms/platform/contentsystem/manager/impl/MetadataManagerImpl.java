/*
 * Provides the content system's metadata operations: it stores and reads metadata for content
 * system files, saves and marshals metadata-picker preferences and values, and renders picker
 * values as HTML. Static rendering prints the stored text values, while dynamic (in-synch)
 * rendering loads the file's live metadata and builds a display value per field through the forms
 * marshaller. createMetadataAttributeValues turns a field-id-to-value map into labelled attribute
 * objects for both render paths, and escapeHtml protects labels and, in most paths, values.
 * Methods that touch the file system take a Bridelin context and release it in a finally block.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.artifact.ArtifactManager;
import blackboard.cms.artifact.ArtifactManagerFactory;
import blackboard.cms.metadata.MetadataManagerFactory;
import blackboard.cms.metadata.XythosMetadata;
import blackboard.cms.metadata.XythosMetadataToSOGRelationship;
import blackboard.cms.metadatapicker.MetadataPickerAttributeValues;
import blackboard.cms.metadatapicker.MetadataPickerUserPreference;
import blackboard.cms.metadatapicker.service.MetadataPickerManager;
import blackboard.cms.metadatapicker.service.MetadataPickerManagerFactory;
import blackboard.cms.metadatapicker.service.MetadataPickerXmlLoader;
import blackboard.cms.metadatapicker.service.MetadataPickerXmlPersister;
import blackboard.cms.platform.contentsystem.data.ContentSystemFile;
import blackboard.cms.platform.contentsystem.search.CriterionSearchUtil;
import blackboard.cms.search.PopulateOrphanedContentManager;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.AlignmentManagerWrapper;
import blackboard.platform.contentsystem.service.ContentAlignmentServiceFactory;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.service.FieldDbLoader;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.form.IViewableElement;
import blackboard.servlet.form.struts.UIFormMarshaller;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Metadata manager implementation
 * 
 * 
 */
public class MetadataManagerImpl implements MetadataManager
{

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public void removeSOGAlignmentAttributes(List<Id> sogIdList, Connection conn) throws PersistenceException
  {
    // An empty or null list means no goal ids to strip, so no file-system search is run.
    if (sogIdList == null || sogIdList.isEmpty())
    {
      return;
    }

    Context context = null;
    try
    {
      Properties props = new Properties();
      // The same attribute name is both the search criterion and the attribute passed to remove
      // for each hit, so only entries that carry one of the given ids are touched.
      String attributeName = "ims_adv_goal_association";
      props.setProperty(attributeName, XythosMetadataToSOGRelationship.convertIdListToString(sogIdList));
      List<FileSystemEntry> result = null;
      context = BridelinContextUtil.getContext();
      // The security manager is overridden so the search and removals are not limited by the
      // caller's permissions; the finally block restores it.
      BridelinContextUtil.overrideSecurityManager(context);

      try
      {
        result = CriterionSearchUtil.searchFileSystem(props, context);
      }
      catch (Throwable e)
      {
        // A failed search rolls the context back and is only logged. Result stays null, so the
        // method returns without removing anything. ThreadDeath is rethrown first by
        // checkForThreadDeath.
        BridelinContextUtil.rollbackContext(context);
        ExceptionUtil.checkForThreadDeath(e);
        LogServiceFactory.getInstance().log("Failed in calling FileSystemSearchUtil.searchFileSystem(): " + e.getMessage(),
                                                             LogService.Verbosity.WARNING);
      }
      if (result == null)
      {
        return;
      }
      for (FileSystemEntry entry : result)
      {
        XythosMetadataToSOGRelationship.remove(entry, context, sogIdList, attributeName, conn);
      }
    }
    finally
    {
      // Runs on every exit, including the early return after a failed search, so the context is
      // always released and the security manager restored.
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void saveMetadata(final Properties props, final String bridelinId) throws PersistenceException
  {
    try
    {
      // Conversion and save run inside one named database transaction. Any failure, checked or
      // not, surfaces as a PersistenceException with the cause attached.
      ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction("tx:saveMetadata")
      {
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          XythosMetadata mdObj = MetadataManagerFactory.getInstance().convertFromProperties(props);
          MetadataManagerFactory.getInstance().save(mdObj, bridelinId);
        }
      });
    }
    catch (Exception exc)
    {
      throw new PersistenceException("metadata persistence failed", exc);
    }

  }

  /**
   * {@inheritDoc}
   */
  public void saveMetadataAndUserPreferences(IMetadataPickerUserPreference pref,
                                             List<IMetadataPickerAttributeValues> values, Id parentId)
      throws PersistenceException
  {
    MetadataPickerManagerFactory.getInstance().saveMetadataAndUserPreferences(pref, values, parentId);
  }

  /**
   * {@inheritDoc}
   */
  public Element marshallPickerAttributeValuesElement(Id entityId, Document doc)
  {
    Element childElement = null;
    ContentArea cArea = null;

    // Discussion board messages and attachments use the discussion board content area,
    // everything else uses course content.
    if (entityId.getDataType() == Message.DATA_TYPE || entityId.getDataType() == MessageAttachment.DATA_TYPE)
    {
      cArea = ContentArea.DISCUSSIONBOARD;
    }
    else
    {
      cArea = ContentArea.COURSECONTENT;
    }


    MetadataPickerManager mgr = MetadataPickerManagerFactory.getInstance();
    // extract the settings
    MetadataPickerUserPreference pref = mgr.getUserPreference(entityId, cArea);
    List<MetadataPickerAttributeValues> attValues = null;
    // if the metadata is static, then get the attribute values and labels.
    if (pref == null || !pref.getInSynch())
    {
      attValues = mgr.getStaticAttrAndValues(entityId, cArea);
    }
    else
    {
      // if dynamic, get the field id's
      attValues = mgr.getAttrAndValues(entityId, cArea);
      // resolve the field attribute name(s)
      for (MetadataPickerAttributeValues attribute : attValues)
      {
        try
        {
          // For in-synch values only field ids are stored. Each id is swapped for the field's
          // persistent label, so the XML names the attribute rather than a database id.
          Field field = FieldDbLoader.Default.getInstance().loadById(attribute.getFieldId());
          // replace field id with attribute name
          attribute.setAttributeName(field.getPersistentLabel());
          // clear the field id value out
          attribute.setFieldId(null);
        }
        catch (PersistenceException pex)
        {
          // If a field cannot be loaded, that attribute keeps its field id and the loop moves on
          // to the next one.
          LogServiceFactory.getInstance().logError("Archival process could not load field.", pex);
        }
      }
    }
    // marshall the picker values
    MetadataPickerXmlPersister persister = MetadataPickerManagerFactory.getXmlPersister();
    childElement = persister.persist(attValues, doc);
    return childElement;
  }

  /**
   * {@inheritDoc}
   */
  public Element marshallPickerUserPreferenceElement(Id entityId, Document doc)
  {
    Element childElement = null;
    ContentArea cArea = null;

    // Discussion board messages and attachments use the discussion board
    // content area, everything else uses course content.
    if (entityId.getDataType() == Message.DATA_TYPE || entityId.getDataType() == MessageAttachment.DATA_TYPE)
    {
      cArea = ContentArea.DISCUSSIONBOARD;
    }
    else
    {
      cArea = ContentArea.COURSECONTENT;
    }

    MetadataPickerManager mgr = MetadataPickerManagerFactory.getInstance();
    // extract the settings
    MetadataPickerUserPreference pref = mgr.getUserPreference(entityId, cArea);
    // marshall the settings
    MetadataPickerXmlPersister persister = MetadataPickerManagerFactory.getXmlPersister();
    // pref may be null when no preference exists for the entity; it is passed on to the persister
    // as is.
    childElement = persister.persist(pref, doc);
    return childElement;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MetadataPickerUserPreference unmarshallPickerUserPreferenceElement(Element rootElement)
  {
    MetadataPickerXmlLoader xmlLoader = MetadataPickerManagerFactory.getXmlLoader();
    return xmlLoader.loadMetadataPickerUserPreference(rootElement);
  }

  /**
   * {@inheritDoc}
   */
  public List<Object> unmarshallPickerAttributeValuesElement(Element rootElement)
  {
    MetadataPickerXmlLoader xmlLoader = MetadataPickerManagerFactory.getXmlLoader();
    return xmlLoader.loadMetadataPickerAttributeValues(rootElement);
  }

  /**
   * {@inheritDoc}
   */
  public StringBuilder renderStatic(Map<String, String> metadataValues, String displayFormatStr) throws Exception 
  {                      
      // The format name is matched after upper-casing, so "tabular" selects TABULAR. A name with
      // no matching constant makes valueOf throw IllegalArgumentException.
      IMetadataPickerUserPreference.FormatType displayFormat = IMetadataPickerUserPreference.FormatType.valueOf(displayFormatStr.toUpperCase());
      List<MetadataPickerAttributeValues> values = this.createMetadataAttributeValues(metadataValues);
      StringBuilder sbAppend = new StringBuilder();
      // Tabular output puts each label and value on its own paragraph line. Any other format shows
      // the values inline and hides the labels with display: none.
      if (displayFormat == IMetadataPickerUserPreference.FormatType.TABULAR) 
      {                            
          sbAppend.append("<div style='border-left: 1px solid rgb(101, 124, 163); margin: 0pt 0pt 6px 12px; padding-left: 3px; font-size: 90%;'>");
          for(MetadataPickerAttributeValues attrVal : values) 
          {
              // A null attribute value is printed as an empty string, and both label and value are
              // HTML-escaped.
              sbAppend.append("<p style='margin: 0pt; padding: 1px 0pt;'><span style='font-style: italic; color: rgb(68, 68, 68);'>"+escapeHtml(attrVal.getLabel())+":</span> "+
                                                                                              escapeHtml(StringUtil.valueOf(attrVal.getAttributeValue(), ""))+"</p>");                
          }
      }
      else
      {
          sbAppend.append("<div style='border-left: 1px solid rgb(101, 124, 163); border-bottom: 1px solid rgb(101, 124, 163); display: inline; padding-left: 3px; font-size: 90%;'>");
          for(MetadataPickerAttributeValues attrVal : values) 
          {
              sbAppend.append("<p style='display: inline;'><span style='display: none;'>"+escapeHtml(attrVal.getLabel())+":</span> "+
                                                                                              escapeHtml(StringUtil.valueOf(attrVal.getAttributeValue(), ""))+"</p>");                
          }
      }
      sbAppend.append("</div>");  
      return sbAppend;
  }

  /**
   * {@inheritDoc}
   */
  public void setOrphanedCourseByLocationProperty(String courseId)
  {
    PopulateOrphanedContentManager.setOrphanedCourseByLocationProperty(courseId);
  }

  /**
   * {@inheritDoc}
   */
  public void setOrphanedOrgByLocationProperty(String courseId)
  {
    PopulateOrphanedContentManager.setOrphanedOrgByLocationProperty(courseId);
  }

  /**
   * Copies the alignments of the content system file at resourcePath onto the given course content
   * item.
   */
  public void propagateCourseObjectAlignments(Content content, String resourcePath) throws PersistenceException
  {
    // The context is obtained before the input checks, so the finally block releases it even on
    // the early return.
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      if (null == content || resourcePath == null || StringUtil.isEmpty(resourcePath))
      {
        LogServiceFactory.getInstance().logError("Failed to propagate CC item to a course content item");
        return;
      }
      FileSystemEntry fse = null;
      try
      {
        fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(resourcePath, ctx);
      }
      catch (FailedToFindException e)
      {
        // A missing file is only logged: fse stays null and no alignments are copied. Other lookup
        // errors are wrapped and rethrown.
        LogServiceFactory.getInstance().logWarning("CS File: " + resourcePath + " doesn't exists");
      }
      catch (FileSystemException | BridelinException e)
      {
        throw new PersistenceException("Problem in propagateCCalign in finding fse", e);
      }

      if (fse != null)
      {
        ResourceFile attachFile = new ContentSystemFile(fse);

        AlignmentManagerWrapper mgr = ContentAlignmentServiceFactory.getInstance().getAlignmentManagerWrapper();
        mgr.copyAlignments(attachFile.getId(), content.getId());
      }

    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }  
  
  /**
   * {@inheritDoc}
   */
  public StringBuilder renderDynamic(String filePath, Map<String, String> metadataValues, String displayFormatStr) throws Exception 
  {
      // Unlike renderStatic, this path reads live metadata from the file at filePath. Each field's
      // display value comes from the forms marshaller rather than from the map's values.
      IMetadataPickerUserPreference.FormatType displayFormat = IMetadataPickerUserPreference.FormatType.valueOf(displayFormatStr.toUpperCase());
      Context context = null;
      StringBuilder sbAppend = new StringBuilder();
      try 
      {
          context = BridelinContextUtil.getContext();
          FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(filePath, context);
          XythosMetadata value = MetadataManagerFactory.getInstance().load(fse);
          List<MetadataPickerAttributeValues> values = this.createMetadataAttributeValues(metadataValues);
          String className = null;
          // TABULAR maps to the md_tabular class. Every other format maps to md_linear, so styling
          // is left to CSS instead of inline styles.
          switch (displayFormat)
          {
            case TABULAR: className="md_tabular"; break;
            default: className="md_linear";
          }
          sbAppend.append(String.format("<div class='%s'>", className));     
          for(MetadataPickerAttributeValues attrVal : values) 
          {
              Id fieldId = attrVal.getFieldId();
              // Field ids come from the map keys through createMetadataAttributeValues, so each
              // field is loaded twice per render: once there and once here.
              Field field = FieldDbLoader.Default.getInstance().loadById(fieldId);   
              IViewableElement element = (IViewableElement)UIFormMarshaller.getInstance().createElement(field, value, "Metadatapicker"); 
              sbAppend.append(String.format("<p><span>%s:</span>%s</p>", escapeHtml(attrVal.getLabel()), element.getDisplayValue()));                
          }
          sbAppend.append("</div>");      
      }
      finally
      {
          BridelinContextUtil.releaseContext(context);
      }
      return sbAppend;  
  }
  
  
  /**
   * Escapes the five HTML-special characters one by one and returns null for null. Example: a<b &
   * "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String text)
  {
      if (text == null)
      {
          return null;
      }
      StringBuilder sb = new StringBuilder(text.length());
      // Each character is replaced on its own, so text that already holds an entity is escaped
      // again. For example, &amp; becomes &amp;amp;.
      for (char c : text.toCharArray())
      {
          switch (c)
          {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
          }
      }
      return sb.toString();
  }

  /**
   * Builds one attribute object per map entry, in the map's iteration order. Each key is read as a
   * field id, the field's label is attached, and the map value is kept as the attribute value.
   */
  private static List<MetadataPickerAttributeValues> createMetadataAttributeValues(Map<String, String> fieldIdAndValueMap)
  {
      try 
      {
          ArrayList<MetadataPickerAttributeValues> list = new ArrayList<MetadataPickerAttributeValues>();
          for(Map.Entry<String, String> entry : fieldIdAndValueMap.entrySet())
          {
              MetadataPickerAttributeValues mdataAttrVal = new MetadataPickerAttributeValues();
              String fieldIdStr = entry.getKey();
              Id fieldId = Id.generateId(Field.DATA_TYPE, fieldIdStr);
              String value = entry.getValue();      
              Field field = FieldDbLoader.Default.getInstance().loadById(fieldId);           
              mdataAttrVal.setFieldId(fieldId);
              mdataAttrVal.setLabel(field.getLabel());
              mdataAttrVal.setAttributeValue(value);
              list.add(mdataAttrVal);
          }
          return list;
      } 
      catch (Exception e) 
      {
          LogServiceFactory.getInstance().logError("Error creating metadata attributes", e);
          // A single unknown or unloadable field id aborts the whole list. The cause is logged and
          // rethrown unchecked.
          throw new RuntimeException(e);
      }
  }
  
  
  
  /**
   * Builds a token of the form id1:id2:#format#path. Every field id is written in external form
   * with a trailing colon, followed by the format and the file path, each after a '#'. An empty
   * map gives #format#path.
   */
  public StringBuilder getMetadataPickerArtifactValue(String filePath, Map<String, String> metadataValues, String displayFormatStr) throws Exception 
  {                              
      StringBuilder attrValues = new StringBuilder();

      for (String fieldIdStr : metadataValues.keySet())
      {          
          Id fieldId = Id.generateId(Field.DATA_TYPE, fieldIdStr);
          attrValues.append(fieldId.toExternalString() + ":");
      }
      attrValues.append("#");
      attrValues.append(displayFormatStr);
      attrValues.append("#");
      attrValues.append(filePath);
      return attrValues;
  }

  public String getMetadataAttributesContent(String strContent) throws Exception  
  {
        ArtifactManager artifactManager = ArtifactManagerFactory.getInstance();
        return artifactManager.getMetadataAttributesContent(strContent);
  }
  
  /**
   * {@inheritDoc}
   */
  public String displayMetadata(Id fileId, String fileName, ContentArea contentArea) {

    // With no saved preference, nothing is rendered and the result is an empty string.
    MetadataPickerUserPreference userPref =
        MetadataPickerManagerFactory.getInstance().getUserPreference(fileId, contentArea);
    if (userPref == null) {
      return "";
    }
    StringBuilder sbAppend = new StringBuilder();
    String cssClass = null;
    switch (userPref.getMetadataFormat())
    {
      case TABULAR:   cssClass = "md_tabular"; break;
      default:         cssClass = "md_linear";
    }
    sbAppend.append(String.format("<div class='%s'>", cssClass));
    List<MetadataPickerAttributeValues> metadataPickerAttributeValues =
        MetadataPickerManagerFactory.getInstance().getStaticAttrAndValues(fileId, contentArea);
    // Out-of-synch files show the stored values, escaped. In-synch files show the field display
    // values built from the file's current metadata.
    if (!userPref.getInSynch()) {
      for (MetadataPickerAttributeValues attrVal : metadataPickerAttributeValues) {
        sbAppend.append(String.format("<p><span>%s:</span>%s</p>", escapeHtml(attrVal.getLabel()),
            escapeHtml(StringUtil.valueOf(attrVal.getAttributeValue(), ""))));
      }
    } else {
      Context context = null;
      try {
        context = BridelinContextUtil.getContext();
        FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(fileName, context);
        XythosMetadata value = MetadataManagerFactory.getInstance().load(fse);
        for (MetadataPickerAttributeValues attrVal : metadataPickerAttributeValues) {
          Id fieldId = attrVal.getFieldId();
          Field field = FieldDbLoader.Default.getInstance().loadById(fieldId);
          IViewableElement element =
              (IViewableElement) UIFormMarshaller.getInstance().createElement(field, value, "Metadatapicker");
          sbAppend.append(String.format("<p><span>%s:</span>%s</p>", escapeHtml(attrVal.getLabel()),
              StringUtil.valueOf(element.getDisplayValue(), "")));
        }
      } catch (Exception e) {
        // Any failure in the dynamic branch is printed, not thrown. Rows already appended are kept
        // and the div is still closed below.
        e.printStackTrace();
      } finally {
        BridelinContextUtil.releaseContext(context);
      }
    }
    sbAppend.append("</div>");

    return sbAppend.toString();
  }

  public void saveMetadataAndUserPreferences(String metadataString, Id fileId, String synchronised,
      String displayFormat, ContentArea contentArea) throws PersistenceException {

    // Parses the serialized metadata string into a field-id-to-value map, then delegates to the
    // map overload.
    Map<String, String> fieldIdsAndValues =
        MetadataPickerManagerFactory.getInstance().parseAndStrip(metadataString);
    this.saveMetadataAndUserPreferences(fieldIdsAndValues, fileId, synchronised, displayFormat, contentArea);
  }

  public void saveMetadataAndUserPreferences(Map<String, String> fieldIdsAndValues, Id fileId, String synchronised,
      String displayFormat, ContentArea contentArea) throws PersistenceException {

    // Only "true", in any letter case, means synchronised. Null or any other text saves the
    // preference as not synchronised.
    boolean isSynch = "true".equalsIgnoreCase(synchronised);
    MetadataPickerManagerFactory.getInstance().saveMetadataAndUserPreferences(fieldIdsAndValues, fileId, isSynch,
        displayFormat, contentArea);    
  }
}
