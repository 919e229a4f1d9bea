/*
 * Parses the XML file at the given path with SAX in the constructor, letting PDFXMLContentHandler
 * build the documents, which getDocuments then returns.
 */
package palio.modules.pdf;

import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class PDFXMLReader
{
  private PDFXMLContentHandler handler;
  
  /**
   * Parsing runs fully here, so any parser or I/O error is thrown from the constructor and no
   * reader is created.
   */
  public PDFXMLReader(String xmlPath)
    throws Exception
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // do not resolve external entities from the parsed file
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser parser = factory.newSAXParser();
    handler = new PDFXMLContentHandler();
    parser.parse(xmlPath, handler);
  }
  
  public Vector getDocuments()
  {
    return handler.getDocuments();
  }
}
