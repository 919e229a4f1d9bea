/*
 * Builds a NewsML XML document as a string for one news record read through an SQLConnectable.
 * getNewsML queries the news row, its per-language standard items, its keywords and, optionally,
 * its media. It passes these to a chain of writers that append to one StringBuffer in document
 * order: the XML declaration, the NewsML root with an optional Catalog, the NewsEnvelope, the
 * NewsItem and the closing root tag. The nesting depth is passed through each writer and returned
 * by the top-level ones. A properties map supplies optional settings, with defaults where given.
 */
package palio.modules.cms;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 * Class for creating the NewsML document.
 */

public class NewsML {

  /* types of properties possible to pass */
  public static final String INCLUDE_MEDIA = "INCLUDE_MEDIA";
  /**
   * Keys looked up with containsKey in the properties map passed to getNewsML.
   */
  public static final String OUTPUT_ENCODING = "OUTPUT_ENCODING";
  public static final String CATALOG_HREF = "CATALOG_HREF";
  public static final String INCLUDE_XML_HEADER = "INCLUDE_XML_HEADER";
  public static final String TIME_ZONE = "TIME_ZONE";
  public static final String PROVIDER_ID = "PROVIDER_ID";
  public static final String PROVIDER = "PROVIDER";

  /* default values */
  public static final String DEFAULT_INCLUDE_MEDIA = "Y";
  /**
   * "Y" is the only value getBooleanProperty treats as true, whether stored in the map or given as
   * a default.
   */
  public static final String DEFAULT_OUTPUT_ENCODING = "utf-8";
  public static final String DEFAULT_INCLUDE_XML_HEADER = "Y";
  /**
   * Appended verbatim after the envelope timestamp, with no validation.
   */
  public static final String DEFAULT_TIME_ZONE = "+0100";

  private static final String BR = "\n";
  /**
   * SimpleDateFormat keeps mutable state, so each use of these shared instances is wrapped in a
   * synchronized block on the instance itself.
   */
  private static final SimpleDateFormat envelopeDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
  private static final SimpleDateFormat dateIdFormat = new SimpleDateFormat("yyyyMMdd");

  /**
   * Method for generating NewsML.
   * @param connector SQLConnectable
   * @param newsID news id
   * @param langID specific language to get
   * @param properties properties {@link String} -> {@link Object}
   * @return NewsML String
   * @throws PalioException
   */
  public static String getNewsML(SQLConnectable connector, Long newsID, Long langID, Map properties) throws PalioException {
    // Reused for every query that binds only the news id.
    Object [] newsIDTable = new Object[] {newsID};    
    // Columns come back in select order, and the writers index news by position: 0 ADDITIONAL_ID,
    // 1 URGENCY, 2 PUBLICATION_DATE.
    Object [] news = connector.readLine("select ADDITIONAL_ID,URGENCY,PUBLICATION_DATE,EXPIRE_DATE,SIGNATURE from W_NEWS where ID=?", newsIDTable);
    // When no news row matches, the caller gets null rather than an empty document.
    if (news == null) return null;
    // A null langID selects every language, and each row (CODE, TITLE, LEAD, COMPILED) later
    // becomes its own NewsComponent.
    LinkedList stdItems = langID != null ? connector.read("select L.CODE,I.TITLE,I.LEAD,I.COMPILED from W_NEWS_STD_ITEMS I, W_LANGUAGES L where L.ID=I.LANGUAGE_ID and I.NEWS_ID=? and I.LANGUAGE_ID=?", new Object[] {newsID, langID}) : connector.read("select L.CODE,I.TITLE,I.LEAD,I.COMPILED from W_NEWS_STD_ITEMS I, W_LANGUAGES L where L.ID=I.LANGUAGE_ID and I.NEWS_ID=?", newsIDTable);
    LinkedList keywords = connector.read("select K.KEYWORD from W_NEWS_KEYWORDS NK, W_KEYWORDS K where NK.KEYWORD_ID=K.ID and NK.NEWS_ID=?", newsIDTable);
    // Media stays null when INCLUDE_MEDIA is not "Y"; writeNewsComponentMain uses that null to
    // skip media components.
    LinkedList media = getBooleanProperty(properties, INCLUDE_MEDIA, DEFAULT_INCLUDE_MEDIA) ? connector.read("select M.ID,M.FILE_NAME,P.VALUE,M.DOC_SIZE from W_NEWS_MEDIA NM,W_MEDIA M,P_MIME_TYPES P where M.P_MIME_TYPE_ID=P.ID and NM.MEDIA_ID=M.ID and NM.NEWS_ID=?", newsIDTable) : null;

    // Depth starts at 0: writeHeader raises it to 1 for the root's children and writeFooter brings
    // it back to 0.
    int indent = 0;
    StringBuffer buf = new StringBuffer();
    indent = writeXMLHeader(buf, properties, indent);
    indent = writeHeader(buf, properties, indent);
    indent = writeEnvelope(buf, news, properties, indent);
    indent = writeNewsItem(buf,newsID, news, stdItems, keywords, media, properties, indent);
    indent = writeFooter(buf, indent);    
    return buf.toString();
  }

  private static int writeNewsItem(StringBuffer buf, Long newsID, Object [] news, LinkedList stdItems, LinkedList keywords, LinkedList media, Map properties, int indent) {
    // Post-increment writes the tag at the current depth and puts its children one level deeper;
    // the pre-decrement on close restores it. Called with 1, NewsItem gets one tab, Identification
    // two, and 1 is returned.
    buf.append(indent(indent++)).append("<NewsItem>").append(BR);    
    writeIdentification(buf, newsID, news, properties, indent);
    writeNewsComponentMain(buf, newsID, news, stdItems, keywords, media, properties, indent);    
    buf.append(indent(--indent)).append("</NewsItem>").append(BR);
    return indent;
  }

  /**
   * Depth is a local copy; each ++ inside the loop is matched by a --, so every iteration starts
   * at the same depth.
   */
  private static void writeNewsComponentMain(StringBuffer buf, Long newsID, Object [] news, LinkedList stdItems, LinkedList keywords, LinkedList media, Map properties, int indent) {    
    // std. items (Language, OfInterestTo, HeadLine, DataContent, Media
    if (stdItems == null) return;

    Iterator items = stdItems.iterator();    
    while (items.hasNext()) {
      Object [] item = (Object [])items.next();
      // News Component Level 1
      buf.append(indent(indent++)).append("<NewsComponent>").append(BR);
      // Descriptive Metadata
      buf.append(indent(indent++)).append("<DescriptiveMetadata>").append(BR);
      // String.valueOf turns a null language code into the text "null".
      buf.append(indent(indent)).append("<Language FormalName=\"");
      writeStringXML(String.valueOf(item[0]), buf);
      buf.append("\"/>").append(BR);
      buf.append(indent(indent)).append("<OfInterestTo FormalName=\"");    
      // Keywords are joined with hyphens, so "sport" and "football" give "sport-football". The
      // hasNext check stops a trailing hyphen, and no keywords leave the attribute empty.
      Iterator keys = keywords.iterator();
      while (keys.hasNext()) {
        Object [] key = (Object [])keys.next();
        writeStringXML(String.valueOf(key[0]), buf);
        if (keys.hasNext()) buf.append("-");
      }
      buf.append("\"/>").append(BR);
      buf.append(indent(--indent)).append("</DescriptiveMetadata>").append(BR);
      // News Lines
      buf.append(indent(indent++)).append("<NewsLines>").append(BR);
      // HeadLine is written only when TITLE is non-null; LEAD (item[2]) is not written anywhere.
      if (item[1] != null) {
        buf.append(indent(indent)).append("<HeadLine>");
        writeStringXML((String)item[1], buf);
        buf.append("</HeadLine>").append(BR);
      }
      buf.append(indent(--indent)).append("</NewsLines>").append(BR);
      // News Component Level 2 - Text
      writeNewsComponentText(buf, item, indent);
      // News Component Level 2 - Media
      if (media != null) writeNewsComponentsMedia(buf, newsID, news, media, properties, indent);
      // Close NewsComponent Level 1
      buf.append(indent(--indent)).append("</NewsComponent>").append(BR);    
    }    
  }  

  /**
   * Called once per standard item, so the same media components repeat under each language's
   * NewsComponent.
   */
  private static void writeNewsComponentsMedia(StringBuffer buf, Long newsID, Object [] news, LinkedList media, Map properties, int indent) {
    Iterator med = media.iterator();
    while (med.hasNext()) {      
      Object [] m = (Object [])med.next();
      // News Component Level 2 - Media
      buf.append(indent(indent++)).append("<NewsComponent>").append(BR);
      // Administrative Metadata
      buf.append(indent(indent++)).append("<AdministrativeMetadata>").append(BR);
      buf.append(indent(indent++)).append("<Provider>").append(BR);
      buf.append(indent(indent)).append("<Party FormalName=\"");
      // When PROVIDER is absent, getProperty returns null and String.valueOf writes "null".
      writeStringXML(String.valueOf(getProperty(properties, PROVIDER, null)), buf);
      buf.append("\"/>").append(BR);
      buf.append(indent(--indent)).append("</Provider>").append(BR);
      buf.append(indent(--indent)).append("</AdministrativeMetadata>").append(BR);
      // Content Item
      buf.append(indent(indent++)).append("<ContentItem Href=\"");
      // Href is itemId_mediaId_fileName. With no ADDITIONAL_ID, news 42, media 7 and file a.jpg,
      // this gives "42_7_a.jpg".
      if (news[0] != null) writeStringXML((String)news[0], buf);
      else buf.append(newsID);
      buf.append("_").append(m[0]).append("_");
      writeStringXML(String.valueOf(m[1]), buf);
      buf.append("\">").append(BR);
      buf.append(indent(indent)).append("<MediaType FormalName=\"Photo\"/>").append(BR);
      buf.append(indent(indent)).append("<MimeType FormalName=\"");
      // The MIME value from P_MIME_TYPES is appended as is, without escaping.
      buf.append(m[2]);
      buf.append("\"/>").append(BR);
      buf.append(indent(indent++)).append("<Characteristics>").append(BR);
      // m[3] is DOC_SIZE from the media query.
      buf.append(indent(indent)).append("<SizeInBytes>").append(m[3]).append("</SizeInBytes>").append(BR);
      buf.append(indent(--indent)).append("</Characteristics>").append(BR);
      buf.append(indent(--indent)).append("</ContentItem>").append(BR);
      // Close NewsComponent Level 2 - Media
      buf.append(indent(--indent)).append("</NewsComponent>").append(BR);      
    }    
  }  

  /**
   * Receives the depth from its caller and works on a local copy, so the caller's depth is
   * unaffected.
   */
  private static void writeNewsComponentText(StringBuffer buf, Object [] item, int indent) {
    // News Component Level 2 - Text
    buf.append(indent(indent++)).append("<NewsComponent>").append(BR);
    buf.append(indent(indent++)).append("<ContentItem>").append(BR);
    buf.append(indent(indent)).append("<MediaType FormalName=\"Text\"/>").append(BR);
    buf.append(indent(indent++)).append("<DataContent>").append(BR);
    // COMPILED goes inside CDATA unescaped; a null value is written as "null".
    buf.append(indent(indent)).append("<![CDATA[").append(item[3]).append("]]>").append(BR);
    buf.append(indent(--indent)).append("</DataContent>").append(BR);
    buf.append(indent(--indent)).append("</ContentItem>").append(BR);
    buf.append(indent(--indent)).append("</NewsComponent>").append(BR);
  }  

  private static void writeIdentification(StringBuffer buf, Long newsID, Object [] news, Map properties, int indent) {
    buf.append(indent(indent++)).append("<Identification>").append(BR);
    buf.append(indent(indent++)).append("<NewsIdentifier>").append(BR);
    buf.append(indent(indent)).append("<ProviderId>");
    writeStringXML(String.valueOf(getProperty(properties, PROVIDER_ID, null)), buf);
    buf.append("</ProviderId>").append(BR);
    buf.append(indent(indent)).append("<DateId>");
    // DateId is the publication date (news[2]) as yyyyMMdd; a null date fails in format.
    synchronized (dateIdFormat) { buf.append(dateIdFormat.format((Date)news[2])); }
    buf.append("</DateId>").append(BR);
    buf.append(indent(indent)).append("<NewsItemId>");
    // The item id prefers ADDITIONAL_ID and falls back to the numeric news id, the same rule used
    // for media Href values.
    if (news[0] != null) writeStringXML((String)news[0], buf);
    else buf.append(newsID);
    buf.append("</NewsItemId>").append(BR);
    // Revision data is fixed: every document is revision 1 with no previous revision.
    buf.append(indent(indent)).append("<RevisionId PreviousRevision=\"0\" Update=\"N\">1</RevisionId>").append(BR);
    // The result has the form urn:newsml:<provider id>:<yyyyMMdd>:<item id>:1, built from the same
    // values as the identifier elements above.
    buf.append(indent(indent)).append("<PublicIdentifier>urn:newsml:");
    writeStringXML(String.valueOf(getProperty(properties, PROVIDER_ID, null)), buf);
    buf.append(":");
    synchronized (dateIdFormat) { buf.append(dateIdFormat.format((Date)news[2])); }
    buf.append(":");
    if (news[0] != null) writeStringXML((String)news[0], buf);
    else buf.append(newsID);
    buf.append(":1</PublicIdentifier>").append(BR);
    buf.append(indent(--indent)).append("</NewsIdentifier>").append(BR);
    buf.append(indent(--indent)).append("</Identification>").append(BR);
  }  

  private static int writeEnvelope(StringBuffer buf, Object[] news, Map properties, int indent) {
    buf.append(indent(indent++)).append("<NewsEnvelope>").append(BR);
    // Timestamp plus zone suffix, e.g. yyyyMMdd'T'HHmmss followed by "+0100" when TIME_ZONE is not
    // set.
    synchronized (envelopeDateFormat) { buf.append(indent(indent)).append("<DateAndTime>").append(envelopeDateFormat.format((Date)news[2])).append(getProperty(properties, TIME_ZONE, DEFAULT_TIME_ZONE)).append("</DateAndTime>").append(BR); }
    // Priority is URGENCY appended unescaped through StringBuffer's Object append.
    buf.append(indent(indent)).append("<Priority FormalName=\"").append(news[1]).append("\"/>").append(BR);
    buf.append(indent(--indent)).append("</NewsEnvelope>").append(BR);
    return indent;
  }  

  private static int writeXMLHeader(StringBuffer buf, Map properties, int indent) {
    if (getBooleanProperty(properties, INCLUDE_XML_HEADER, DEFAULT_INCLUDE_XML_HEADER)) {
      // OUTPUT_ENCODING only labels the declaration; the returned String itself is not encoded.
      buf.append(indent(indent)).append("<?xml version=\"1.0\" encoding=\"" + getProperty(properties, OUTPUT_ENCODING, DEFAULT_OUTPUT_ENCODING) + "\"?>").append(BR);
    }
    return indent;
  }

  /**
   * Returns the depth plus one, so everything written before writeFooter nests under the root.
   */
  private static int writeHeader(StringBuffer buf, Map properties, int indent) {
    buf.append(indent(indent)).append("<NewsML>").append(BR);
    indent++;
    String catalogHref = getProperty(properties, CATALOG_HREF, null);
    // Catalog is emitted only when CATALOG_HREF is in the map.
    if (catalogHref != null) {
      buf.append(indent(indent)).append("<Catalog Href=\"");
      writeStringXML(catalogHref, buf);
      buf.append("\"/>").append(BR);
    }
    return indent;
  }

  private static int writeFooter(StringBuffer buf, int indent) {
    // Pre-decrement puts the closing tag back at the root's depth.
    buf.append(indent(--indent)).append("</NewsML>").append(BR);
    return indent;
  }

  public static boolean getBooleanProperty(Map properties, String property, String defaultValue) {
    // Compares against the constant "Y", case-sensitive, so "y" or a Boolean TRUE read as false; a
    // missing key falls back to comparing defaultValue.
    return properties.containsKey(property) ? DEFAULT_INCLUDE_MEDIA.equals(properties.get(property)) : DEFAULT_INCLUDE_MEDIA.equals(defaultValue);
  }

  public static String getProperty(Map properties, String property, String defaultValue) {
    // Values are turned into strings with toString, so non-String values such as numbers are
    // accepted.
    return properties.containsKey(property) ? properties.get(property).toString() : defaultValue;
  }
  
  private static String indent(int indent) {
    // Depths above 7, and any negative depth, hit the default of eight tabs. The deepest depth
    // written here is 6, e.g. SizeInBytes under a media component.
    switch (indent) {
      case 0: return "";
      case 1: return "\t";
      case 2: return "\t\t";
      case 3: return "\t\t\t";
      case 4: return "\t\t\t\t";
      case 5: return "\t\t\t\t\t";
      case 6: return "\t\t\t\t\t\t";
      case 7: return "\t\t\t\t\t\t\t";
      default: return "\t\t\t\t\t\t\t\t";
    }
  }
  
  private static void writeStringXML(String string, StringBuffer out) {
    // Escapes only the four characters that can break double-quoted attributes or element text;
    // apostrophes and other characters are copied unchanged.
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);      
      switch (c) {
        case '<' : out.append("&lt;");
          break; 
        case '>' : out.append("&gt;");
          break;
        case '&' : out.append("&amp;");
          break;
        case '"' : out.append("&quot;");
          break;
        default:
          out.append(c);
      }
    }
  }
  
}
