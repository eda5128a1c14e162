// Stand-in for the host platform's XML helper: builds and serializes DOM documents and cleans text for XML.
package blackboard.xml;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlUtil
{
  /** A new empty namespace-aware document. */
  public static Document buildDocument()
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException("No XML document builder", e);
    }
  }

  /** The document serialized as UTF-8 XML text, with its XML declaration. */
  public static String createStringFromDoc(Document doc) throws TransformerException
  {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(doc), new StreamResult(out));
    return out.toString();
  }

  /** The text without the characters that XML 1.0 does not allow; null stays null. */
  public static String cleanseStringForXml(String text)
  {
    if (text == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); )
    {
      int cp = text.codePointAt(i);
      if (cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF) || (cp >= 0xE000 && cp <= 0xFFFD)
          || (cp >= 0x10000 && cp <= 0x10FFFF))
      {
        sb.appendCodePoint(cp);
      }
      i += Character.charCount(cp);
    }
    return sb.toString();
  }

  /** True for the XML boolean forms "true" (any case) and "1"; false otherwise, null included. */
  public static boolean parseBoolean(String value)
  {
    if (value == null)
    {
      return false;
    }
    String v = value.trim();
    return "true".equalsIgnoreCase(v) || "1".equals(v);
  }
}
