/*
 * Moves content-system metadata between three shapes: a name-to-value map, storage properties on
 * an entry, and a small XML file. Loading merges the names from the attribute definitions with the
 * names listed on the entry, then reads each one as a property. Saving writes each attribute as a
 * property and extends the entry's name list. The public save variants share the private
 * four-argument save and roll the context back on failure; loadFromFile does so only for a context
 * it took itself.
 */
package blackboard.cms.metadata;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.Form;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.Property;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps each metadata attribute as a storage property of the "blackboard.com" namespace named
 * after the attribute. The names of the attributes written through this manager are also listed
 * in the property "cs-metadata-attributes" (comma-separated), so that they load back even when no
 * attribute definition names them.
 * <p>
 * Metadata file format:
 * <pre>
 * &lt;metadata&gt;
 *   &lt;filename&gt;report.pdf&lt;/filename&gt;
 *   &lt;courseid&gt;C101&lt;/courseid&gt;
 *   &lt;attribute name="title"&gt;value&lt;/attribute&gt;
 * &lt;/metadata&gt;
 * </pre>
 */
public class MetadataManagerImpl implements MetadataManager
{
  /**
   * The form manager and the standards alignment code read properties of this same namespace.
   */
  public static final String NAMESPACE = "blackboard.com";
  /**
   * Holds names joined by ","; getListedAttributeNames reads it back, trimming each part and
   * dropping blanks.
   */
  public static final String ATTRIBUTE_LIST_PROPERTY = "cs-metadata-attributes";

  /**
   * Element and attribute names of the metadata file; parse callers, childText and persistToFile
   * must agree on them.
   */
  private static final String ROOT_ELEMENT = "metadata";
  private static final String FILENAME_ELEMENT = "filename";
  private static final String COURSEID_ELEMENT = "courseid";
  private static final String ATTRIBUTE_ELEMENT = "attribute";
  private static final String NAME_ATTRIBUTE = "name";

  public XythosMetadata load(FileSystemEntry entry) throws BridelinException
  {
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      // The context is released in finally whether load returns or throws; there is no rollback,
      // since loading writes nothing.
      return load(entry, ctx);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Reads the attributes named by the metadata attribute definitions and by the entry's attribute
   * list. Attributes without a value are left out.
   */
  public XythosMetadata load(FileSystemEntry entry, Context ctx) throws BridelinException
  {
    XythosMetadata metadata = new XythosMetadata();
    if (entry == null)
    {
      return metadata;
    }
    metadata.setEntryId(entry.getEntryID());

    // Definition names come first, then listed names, and the set drops duplicates. With
    // definitions {title, author} and the list "author,keywords", the properties read are title,
    // author and keywords, in that order.
    Set<String> names = new LinkedHashSet<String>(getDefinedAttributeNames());
    names.addAll(getListedAttributeNames(entry, ctx));
    for (String name : names)
    {
      Property prop = BridelinUtil.getBridelinProperty(NAMESPACE, name, entry, ctx);
      // A property that exists without a value is treated like a missing one, so the attribute
      // stays absent.
      if (prop != null && prop.getValue() != null)
      {
        metadata.setValue(name, prop.getValue());
      }
    }
    return metadata;
  }

  public void save(XythosMetadata metadata, FileSystemEntry entry) throws BridelinException
  {
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      // Saves through this method always overwrite existing values.
      save(metadata, entry, ctx, true);
    }
    catch (BridelinException e)
    {
      // After the rollback ctx is set to null, so the finally block passes null to releaseContext
      // instead of the rolled-back context.
      BridelinContextUtil.rollbackContext(ctx);
      ctx = null;
      throw e;
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  public void save(XythosMetadata metadata, String bridelinId) throws PersistenceException
  {
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(bridelinId, ctx);
      if (entry == null)
      {
        // A missing entry becomes a PersistenceException and goes through the rollback in the
        // first catch like any other persistence failure.
        throw new PersistenceException("No content-system entry: " + bridelinId);
      }
      save(metadata, entry, ctx, true);
    }
    catch (PersistenceException e)
    {
      BridelinContextUtil.rollbackContext(ctx);
      ctx = null;
      throw e;
    }
    catch (Exception e)
    {
      BridelinContextUtil.rollbackContext(ctx);
      ctx = null;
      throw new PersistenceException("Could not save metadata of " + bridelinId, e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Writes the attributes onto the entry and adds their names to its attribute list. An empty
   * value removes the attribute's property. Without overwrite, attributes that already have a
   * value keep it.
   */
  private void save(XythosMetadata metadata, FileSystemEntry entry, Context ctx, boolean overwrite) throws BridelinException
  {
    if (metadata == null || entry == null)
    {
      return;
    }
    // Starts from the names already listed, so the rewritten list keeps them and only adds new
    // ones.
    Set<String> listed = getListedAttributeNames(entry, ctx);
    for (Map.Entry<String, String> attribute : metadata.getAttributes().entrySet())
    {
      String name = attribute.getKey();
      String value = attribute.getValue();
      if (StringUtil.isEmpty(name))
      {
        continue;
      }
      Property existing = BridelinUtil.getBridelinProperty(NAMESPACE, name, entry, ctx);
      // Only loadFromFile can pass overwrite as false; both public saves pass true.
      if (!overwrite && existing != null && StringUtil.notEmpty(existing.getValue()))
      {
        continue;
      }
      // With an empty value and no existing property nothing is written, yet the name is still
      // added to the list below.
      if (StringUtil.isEmpty(value))
      {
        if (existing != null)
        {
          entry.deleteProperty(existing, false, ctx);
        }
      }
      else
      {
        BridelinUtil.setBridelinProperty(NAMESPACE, name, value, entry, ctx);
      }
      listed.add(name);
    }
    if (!listed.isEmpty())
    {
      // Written after the attribute properties, in the set's order: names already listed first,
      // then new ones in the order they were met.
      BridelinUtil.setBridelinProperty(NAMESPACE, ATTRIBUTE_LIST_PROPERTY, String.join(",", listed), entry, ctx);
    }
  }

  public XythosMetadata convertFromProperties(Properties props)
  {
    XythosMetadata metadata = new XythosMetadata();
    if (props != null)
    {
      // Takes only string keys and values, including the defaults of the Properties object; the
      // result has no entry id.
      for (String name : props.stringPropertyNames())
      {
        metadata.setValue(name, props.getProperty(name));
      }
    }
    return metadata;
  }

  public HashMap<String, Id> getFormAttributeMapping(List<Form> forms)
  {
    HashMap<String, Id> mapping = new HashMap<String, Id>();
    if (forms == null)
    {
      return mapping;
    }
    for (Form form : forms)
    {
      // Forms without a field list add nothing.
      List<Field> fields = form.getFields();
      if (fields == null)
      {
        continue;
      }
      for (Field field : fields)
      {
        // A field id found on more than one form maps to the form that comes last in the list,
        // because put replaces the earlier value.
        mapping.put(field.getId().toExternalString(), form.getId());
      }
    }
    return mapping;
  }

  public String getFileNameFromMetadataFile(File metadataFile)
  {
    try
    {
      Element root = parse(metadataFile);
      // A missing filename element gives null from childText, which becomes ""; a file that cannot
      // be read or parsed also gives "", after a warning.
      return StringUtil.valueOf(childText(root, FILENAME_ELEMENT), "");
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("Could not read metadata file " + metadataFile + ": " + e.getMessage());
      return "";
    }
  }

  public void loadFromFile(FileSystemEntry entry, File metadataFile, boolean overwrite, Context ctx) throws PersistenceException
  {
    XythosMetadata metadata = new XythosMetadata();
    try
    {
      // The whole file is parsed before any context is taken, so a parse failure throws with
      // nothing written.
      Element root = parse(metadataFile);
      NodeList attributes = root.getElementsByTagName(ATTRIBUTE_ELEMENT);
      for (int i = 0; i < attributes.getLength(); i++)
      {
        Element attribute = (Element) attributes.item(i);
        // An element without a name attribute gives the name "", which save skips. An empty
        // element gives the value "", which save treats as removal. When a name repeats, the last
        // element's value is kept.
        metadata.setValue(attribute.getAttribute(NAME_ATTRIBUTE), attribute.getTextContent());
      }
    }
    catch (Exception e)
    {
      throw new PersistenceException("Could not read metadata file " + metadataFile, e);
    }

    // A context passed in by the caller is used as given and is neither rolled back nor released
    // here; only a context taken in this method is.
    boolean ownContext = (ctx == null);
    Context context = ownContext ? BridelinContextUtil.getContext() : ctx;
    try
    {
      save(metadata, entry, context, overwrite);
    }
    catch (BridelinException e)
    {
      if (ownContext)
      {
        BridelinContextUtil.rollbackContext(context);
        context = null;
      }
      throw new PersistenceException("Could not import metadata from " + metadataFile, e);
    }
    finally
    {
      if (ownContext)
      {
        BridelinContextUtil.releaseContext(context);
      }
    }
  }

  public void persistToFile(FileSystemEntry entry, File metadataFile, String courseId) throws PersistenceException
  {
    try
    {
      // Reads through the one-argument load, which takes and releases a context of its own.
      XythosMetadata metadata = load(entry);

      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement(ROOT_ELEMENT);
      doc.appendChild(root);

      Element fileName = doc.createElement(FILENAME_ELEMENT);
      // Only the base name of the entry is recorded; getFileNameFromMetadataFile reads it back.
      fileName.setTextContent(FileSystemUtil.getBaseName(entry.getName()));
      root.appendChild(fileName);

      // The courseid element is left out for a null course id; nothing in this class reads it
      // back.
      if (courseId != null)
      {
        Element course = doc.createElement(COURSEID_ELEMENT);
        course.setTextContent(courseId);
        root.appendChild(course);
      }

      // Attributes are written in load order: defined names first, then listed ones.
      for (Map.Entry<String, String> attribute : metadata.getAttributes().entrySet())
      {
        Element element = doc.createElement(ATTRIBUTE_ELEMENT);
        element.setAttribute(NAME_ATTRIBUTE, attribute.getKey());
        element.setTextContent(attribute.getValue());
        root.appendChild(element);
      }

      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // Output is indented UTF-8 written straight to the file; any failure while building or
      // writing is wrapped in a PersistenceException.
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(doc), new StreamResult(metadataFile));
    }
    catch (Exception e)
    {
      throw new PersistenceException("Could not write metadata file " + metadataFile, e);
    }
  }

  /**
   * Names of the metadata attribute definitions; none when they cannot be read.
   */
  private static Set<String> getDefinedAttributeNames()
  {
    Set<String> names = new LinkedHashSet<String>();
    try
    {
      // Definitions for the metadata data type; each definition's name becomes a property name
      // that load tries.
      Set<AttributeDefinition> definitions = AttributeDefinitionManagerFactory.getInstance().getDefinitions(XythosMetadata.DATA_TYPE);
      if (definitions != null)
      {
        for (AttributeDefinition definition : definitions)
        {
          names.add(definition.getName());
        }
      }
    }
    catch (Exception e)
    {
      // On failure load still reads the entry's listed names, so attributes written through save
      // are found.
      LogServiceFactory.getInstance().logWarning("Could not read metadata attribute definitions: " + e.getMessage());
    }
    return names;
  }

  private static Set<String> getListedAttributeNames(FileSystemEntry entry, Context ctx) throws BridelinException
  {
    Set<String> names = new LinkedHashSet<String>();
    Property list = BridelinUtil.getBridelinProperty(NAMESPACE, ATTRIBUTE_LIST_PROPERTY, entry, ctx);
    if (list != null && StringUtil.notEmpty(list.getValue()))
    {
      // For " title, ,author " the result is {title, author}.
      for (String name : list.getValue().split(","))
      {
        if (StringUtil.notEmpty(name.trim()))
        {
          names.add(name.trim());
        }
      }
    }
    return names;
  }

  private static Element parse(File file) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Entity references are not expanded, and the parser rejects any document with a DOCTYPE
    // declaration, so such a file fails to load.
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder().parse(file).getDocumentElement();
  }

  private static String childText(Element parent, String name)
  {
    NodeList children = parent.getElementsByTagName(name);
    // getElementsByTagName searches all descendants, so the first matching element at any depth is
    // used; the result is null when there is none.
    return children.getLength() == 0 ? null : children.item(0).getTextContent();
  }
}
