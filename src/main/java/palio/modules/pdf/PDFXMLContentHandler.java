/*
 * Builds a list of PDFDocument objects from a SAX parse of an XML description. startElement and
 * endElement pick the work by element name: font elements fill a name-to-file-path table, a
 * document element creates a PDFDocument that becomes current, and text_field and image elements
 * are added straight to that current document. A text_form is built across several events: its
 * start tag stores its attributes in the c-prefixed fields, each nested field element adds one x
 * position, and its end tag builds the form and resets those fields. Fonts must therefore appear
 * before the elements that name them, and each document before its contents.
 */
package palio.modules.pdf;

import com.lowagie.text.pdf.BaseFont;

import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PDFXMLContentHandler
  extends DefaultHandler
{
  /**
   * Tag names end in _T and attribute names in _P; the parsing methods below use equal string
   * literals rather than these constants, so editing a constant alone does not change what is
   * parsed.
   */
  public static final String DOCUMENT_T = "documents";
  public static final String FONT_T = "font";
  public static final String NAME_P = "name";
  public static final String FILE_PATH_P = "filePath";
  public static final String PDF_DOCUMENT_T = "document";
  public static final String URL_P = "url";
  public static final String ID_P = "id";
  public static final String TEXT_FORM_T = "text_form";
  public static final String PAGE_NUMBER_P = "pageNumber";
  public static final String DESCRIPTION_P = "desc";
  public static final String FONT_NAME_P = "fontName";
  public static final String FONT_WEIGHT_P = "fontWeight";
  public static final String START_X_P = "startX";
  public static final String START_Y_P = "startY";
  public static final String FIELD_T = "field";
  public static final String POS_X_P = "posX";
  public static final String TEXT_FIELD_T = "text_field";
  public static final String IMAGE_T = "image";
  public static final String DPI_P = "dpi";
  /**
   * Pending text_form state, filled by setTextFormAttributes and consumed by addNewTextForm; -1
   * and empty strings mean no form is open.
   */
  private int cId;
  private String cName;
  private int cPageNumber;
  private String cFontName;
  private int cFontWeight;
  private float cX;
  private float cY;
  private Vector cPosX;
  /**
   * Document that text fields, images and forms are added to; it is replaced each time a document
   * start tag is read.
   */
  private PDFDocument cDocument;
  /**
   * Maps the name from a font element to its file path, looked up when a text field or form
   * creates its BaseFont.
   */
  private Properties fonts;
  private Vector documents;
  
  private void init()
  {
    cId = -1;
    cName = "";
    cPageNumber = -1;
    cFontName = "";
    cFontWeight = -1;
    cX = -1.0F;
    cY = -1.0F;
    cPosX = new Vector();
    cDocument = null;
    fonts = new Properties();
    documents = new Vector();
  }
  
  public PDFXMLContentHandler()
  {
    init();
  }
  
  public Vector getDocuments()
  {
    return documents;
  }
  
  private void addNewFont(Attributes attributes)
  {
    String fontName = attributes.getValue("name");
    String fontPath = attributes.getValue("filePath");
    fonts.setProperty(fontName, fontPath);
  }
  
  private void addNewDocument(Attributes attributes)
  {
    try
    {
      String name = attributes.getValue("name");
      int id = Integer.parseInt(attributes.getValue("id"));
      // A malformed url is caught below and no document is created or added; a non-numeric id is
      // not caught here and leaves through startElement.
      URL url = new URL(attributes.getValue("url"));
      FileOutputStream out = null;
      cDocument = new PDFDocument(url, id, out, name);
      // Each document joins the list as soon as its start tag is read, not at its end tag.
      documents.add(cDocument);
    }
    catch (MalformedURLException e) {}
  }
  
  private void setTextFormAttributes(Attributes attributes)
  {
    cName = attributes.getValue("name");
    cId = Integer.parseInt(attributes.getValue("id"));
    cPageNumber = Integer.parseInt(attributes.getValue("pageNumber"));
    cFontName = attributes.getValue("fontName");
    cFontWeight = Integer.parseInt(attributes.getValue("fontWeight"));
    cX = Float.parseFloat(attributes.getValue("startX"));
    cY = Float.parseFloat(attributes.getValue("startY"));
    // A fresh vector so positions from an earlier form do not carry into this one; the nested
    // field elements fill it.
    cPosX = new Vector();
  }
  
  private void addNewFieldToTextForm(Attributes attributes)
  {
    float posX = Float.parseFloat(attributes.getValue("posX"));
    // Positions keep document order, e.g. field elements with posX 10 then 55 give [10.0, 55.0].
    cPosX.add(new Float(posX));
  }
  
  private void addNewTextField(Attributes attributes)
  {
    try
    {
      String name = attributes.getValue("name");
      int id = Integer.parseInt(attributes.getValue("id"));
      int pageNumber = Integer.parseInt(attributes.getValue("pageNumber"));
      String fontName = attributes.getValue("fontName");
      int fontWeight = Integer.parseInt(attributes.getValue("fontWeight"));
      float x = Float.parseFloat(attributes.getValue("startX"));
      float y = Float.parseFloat(attributes.getValue("startY"));
      // The path comes from fonts, so the matching font element must come earlier in the XML; the
      // font is created with the Cp1250 encoding and embedded. Any exception in this block, from
      // number parsing or font loading, is caught and the field is not added.
      BaseFont baseFont = BaseFont.createFont(fonts.getProperty(fontName), "Cp1250", true);
      PDFTextField newTextField = new PDFTextField(pageNumber, x, y, name, id, fontWeight, baseFont);
      cDocument.add(newTextField);
    }
    catch (Exception e) {}
  }
  
  private void addNewImage(Attributes attributes)
  {
    try
    {
      String name = attributes.getValue("name");
      int id = Integer.parseInt(attributes.getValue("id"));
      int pageNumber = Integer.parseInt(attributes.getValue("pageNumber"));
      int dpi = Integer.parseInt(attributes.getValue("dpi"));
      float x = Float.parseFloat(attributes.getValue("startX"));
      float y = Float.parseFloat(attributes.getValue("startY"));
      PDFImage newImage = new PDFImage(pageNumber, x, y, dpi, name, id);
      cDocument.add(newImage);
    }
    catch (Exception e) {}
  }
  
  private void addNewTextForm()
  {
    try
    {
      // Uses the values gathered since the matching text_form start tag plus every field position
      // collected in between.
      BaseFont baseFont = BaseFont.createFont(fonts.getProperty(cFontName), "Cp1250", true);
      PDFTextForm newTextForm = new PDFTextForm(cPageNumber, cX, cY, cName, cId, cFontWeight, baseFont, cPosX);
      cDocument.add(newTextForm);
      // Resets to the same defaults as init, but only after a successful add; the next text_form
      // start tag overwrites these fields in any case.
      cId = -1;
      cName = "";
      cPageNumber = -1;
      cFontName = "";
      cFontWeight = -1;
      cX = -1.0F;
      cY = -1.0F;
      cPosX = new Vector();
    }
    catch (Exception e) {}
  }
  
  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    // Names are compared exactly with qName, so a namespace prefix or different letter case means
    // the element is ignored, as are names not listed here.
    if (qName.compareTo("font") == 0) {
      addNewFont(attributes);
    } else if (qName.compareTo("document") == 0) {
      addNewDocument(attributes);
    } else if (qName.compareTo("text_form") == 0) {
      setTextFormAttributes(attributes);
    } else if (qName.compareTo("field") == 0) {
      addNewFieldToTextForm(attributes);
    } else if (qName.compareTo("text_field") == 0) {
      addNewTextField(attributes);
    } else if (qName.compareTo("image") == 0) {
      addNewImage(attributes);
    }
  }
  
  /**
   * At the end of the documents element, adds the current document unless the list already
   * contains it by equals.
   */
  private void addNewDocument()
  {
    if (!documents.contains(cDocument)) {
      documents.add(cDocument);
    }
  }
  
  public void endElement(String uri, String localName, String qName)
  {
    // Only text_form and documents end tags carry work; closing a text_form is what creates the
    // form object.
    if (qName.compareTo("text_form") == 0) {
      addNewTextForm();
    } else if (qName.compareTo("documents") == 0) {
      addNewDocument();
    }
  }
}
