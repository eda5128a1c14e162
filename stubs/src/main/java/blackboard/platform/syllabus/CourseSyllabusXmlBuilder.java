// Stand-in for the host platform's syllabus XML reader and writer: a syllabus's description, required materials and learning objectives as formatted text in an XML file.
package blackboard.platform.syllabus;

import blackboard.base.FormattedText;
import blackboard.data.syllabus.CourseSyllabus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CourseSyllabusXmlBuilder
{
  static final String ROOT = "syllabus";
  static final String DESCRIPTION = "description";
  static final String REQUIRED_MATERIALS = "requiredMaterials";
  static final String LEARNING_OBJECTIVES = "learningObjectives";
  static final String TYPE = "type";

  private static DocumentBuilder newBuilder() throws IOException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
      throw new IOException(e);
    }
  }

  public CourseSyllabus loadCourseSyllabus(File file) throws FileNotFoundException, IOException, SAXException
  {
    if (!file.isFile())
    {
      throw new FileNotFoundException(file.getPath());
    }
    Document doc = newBuilder().parse(file);
    CourseSyllabus syllabus = new CourseSyllabus();
    syllabus.setDescription(readText(doc, DESCRIPTION));
    syllabus.setRequiredMaterials(readText(doc, REQUIRED_MATERIALS));
    syllabus.setLearningObjectives(readText(doc, LEARNING_OBJECTIVES));
    return syllabus;
  }

  public void createXmlFile(CourseSyllabus syllabus, File file) throws IOException
  {
    Document doc = newBuilder().newDocument();
    Element root = doc.createElement(ROOT);
    doc.appendChild(root);
    writeText(doc, root, DESCRIPTION, syllabus.getDescription());
    writeText(doc, root, REQUIRED_MATERIALS, syllabus.getRequiredMaterials());
    writeText(doc, root, LEARNING_OBJECTIVES, syllabus.getLearningObjectives());
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
    {
      throw new IOException("Cannot create folder " + parent);
    }
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.transform(new DOMSource(doc), new StreamResult(file));
    }
    catch (TransformerException e)
    {
      throw new IOException("Cannot write " + file, e);
    }
  }

  private static FormattedText readText(Document doc, String name)
  {
    NodeList nodes = doc.getElementsByTagName(name);
    if (nodes.getLength() == 0)
    {
      return null;
    }
    Element e = (Element) nodes.item(0);
    String type = e.getAttribute(TYPE);
    FormattedText.Type t = type.isEmpty() ? FormattedText.Type.HTML : FormattedText.Type.valueOf(type);
    return new FormattedText(e.getTextContent(), t);
  }

  private static void writeText(Document doc, Element root, String name, FormattedText text)
  {
    if (text == null)
    {
      return;
    }
    Element e = doc.createElement(name);
    if (text.getType() != null)
    {
      e.setAttribute(TYPE, text.getType().name());
    }
    e.setTextContent(text.getText());
    root.appendChild(e);
  }
}
