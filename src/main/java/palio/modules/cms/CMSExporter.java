package palio.modules.cms;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.Xml;

/**
 * Writes news items as NewsML or as the module's own news XML, either to a string or to files
 * under serverDir, optionally zipped together with their media.
 */
public class CMSExporter {
    
    private Instance instance;
    
    /** Long date & time format, yyyy-MM-dd HH:mm */
    private static final SimpleDateFormat LONG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
       
    public CMSExporter(Instance instance) {
        this.instance = instance;
    }
    
    /** Generates NewsML
     * @param connector name of the connector to use as the news source (if null than the "data"
     * connector is used)
     * @param newsID ID of the news to be exported
     * @param langID ID of the language 
     * @param parameters a parameter list containing the export options
     * @return generated NewsML XML <b>without</b> XSLT transformation
     * @throws palio.PalioException
     */
    public final String exportNewsML(String connector, Long newsID, Long langID, Map parameters) throws PalioException {
        return exportNewsML(connector, newsID, langID, parameters, null);
    }
        
    /** Generates NewsML and performs XSLT transformation
     * @param connector name of the connector to use as the news source (if null than the "data"
     * connector is used)
     * @param newsID ID of the news to be exported
     * @param langID ID of the language 
     * @param parameters a parameter list containing the export options
     * @param xslt stylesheet to transform the result with (if null no transformation is done)
     * @return transformed NewsML data, or null if no NewsML was generated
     * @throws palio.PalioException
     */
    public final String exportNewsML(String connector, Long newsID, Long langID, Map parameters, String xslt) throws PalioException {
        String xml = NewsML.getNewsML(
            (SQLConnectable) instance.getConnector(connector != null ? connector : "data"),
            newsID, langID, parameters);
        if(xml == null) {
            return null;
        }
        if(xslt != null) {
            xml = Xml.transform(xml, xslt);
        }
        return xml;
    }
    
    public final void exportNewsML(
            String connector,
            Long newsID, Long langID,
            Map parameters,
            String xslt,
            String serverDir,
            Boolean compress
            ) throws IOException, PalioException {
        String xml = exportNewsML(connector, newsID, langID, parameters, xslt);
        if(xml == null) {
            return;
        }
        // 12 is the length of "<NewsItemId>". When the tag is missing, indexOf gives -1 and idPos
        // becomes 11, so the check against 12 detects this and the news ID is used as the file
        // name base instead.
        int idPos = xml.indexOf("<NewsItemId>") + 12;
        int idEnd = idPos >= 12 ? xml.indexOf("</NewsItemId>",idPos) : -1;
        String additionalID = idEnd >= 0 ? xml.substring(idPos, idEnd) : newsID.toString();
        // The encoding defaults to utf-8, and media are included unless INCLUDE_MEDIA says
        // otherwise.
        String encoding = NewsML.getProperty(parameters, "OUTPUT_ENCODING", "utf-8");
        boolean includeMedia = NewsML.getBooleanProperty(parameters, "INCLUDE_MEDIA", "Y");
        if(compress) {
            // The output is <id>.zip holding <id>.xml plus one entry per media item named
            // <id>_<mediaId>_<fileName>. Exporting the same item again overwrites the file.
            File zipFile = new File(serverDir, additionalID + ".zip");
            zipFile.createNewFile();
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            out.putNextEntry(new ZipEntry(additionalID + ".xml"));
            out.write(xml.getBytes(encoding));
            out.closeEntry();
            if(includeMedia) {
                // Media bytes are read from W_MEDIA.CONTENT through the same connector choice used
                // for the XML.
                Iterator i = ((SQLConnectable) instance.getConnector(connector != null ? connector : "data")).read(
                    "select M.ID,M.FILE_NAME,M.CONTENT from W_NEWS_MEDIA NM, W_MEDIA M where NM.MEDIA_ID=M.ID and NM.NEWS_ID=?",
                    new Object[] {newsID}).iterator();
                while(i.hasNext()) {
                    Object[] m = (Object[]) i.next();
                    out.putNextEntry(new ZipEntry(additionalID + "_" + m[0] + "_" + m[1]));
                    out.write((byte[])m[2]);
                    out.closeEntry();
                }
            }
            out.close();
        } else {
            // Without compression, the same names are used for separate files in serverDir.
            File xmlFile = new File(serverDir, additionalID + ".xml");
            xmlFile.createNewFile();
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(xmlFile));
            out.write(xml.getBytes(encoding));
            out.close();
            if(includeMedia) {
                Iterator i = ((SQLConnectable) instance.getConnector(connector != null ? connector : "data")).read(
                    "select M.ID,M.FILE_NAME,M.CONTENT from W_NEWS_MEDIA NM, W_MEDIA M where NM.MEDIA_ID=M.ID and NM.NEWS_ID=?",
                    new Object[] {newsID}).iterator();
                while(i.hasNext()) {
                    Object[] m = (Object[]) i.next();
                    File mediaFile = new File(serverDir, additionalID + "_" + m[0] + "_" + m[1]);
                    mediaFile.createNewFile();
                    BufferedOutputStream out2 = new BufferedOutputStream(new FileOutputStream(mediaFile));
                    out2.write((byte[])m[2]);
                    out2.close();
                }
            }
        }
    }
    
    public final void exportNews(
        String connector,
        Long newsID, Long langID,
        Boolean includeCategories,
        Boolean includeMedia,
        String xslt,
        String serverDir,
        Boolean compress
    ) throws IOException, PalioException {
        // The same fixed encoding is declared in the XML header and used for the bytes, so the two
        // always agree.
        String news = exportNews(connector, newsID, langID, "utf-8", includeCategories, xslt);
        // The file name base comes from the first id="..." attribute in the output. Without a
        // stylesheet, that is the NEWS element's id, which already falls back to the numeric news
        // ID.
        int idPos = news.indexOf("id=\"") + 4;
        String additionalID = news.substring(idPos, news.indexOf("\"",idPos));
        if(compress) {
            File zipFile = new File(serverDir, additionalID + ".zip");
            zipFile.createNewFile();
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            out.putNextEntry(new ZipEntry(additionalID + ".xml"));
            out.write(news.getBytes("utf-8"));
            out.closeEntry();
            if(includeMedia) {
                // Unlike exportNewsML, the connector is passed on as given, with no "data"
                // default.
                Iterator i = ((SQLConnectable) instance.getConnector(connector)).read(
                    "select M.ID,M.FILE_NAME,M.CONTENT from W_NEWS_MEDIA NM, W_MEDIA M where NM.MEDIA_ID=M.ID and NM.NEWS_ID=?",
                    new Object[] {newsID}).iterator();
                while(i.hasNext()) {
                    Object[] m = (Object[]) i.next();
                    out.putNextEntry(new ZipEntry(additionalID + "_" + m[0] + "_" + m[1]));
                    out.write((byte[])m[2]);
                    out.closeEntry();
                }
            }
            out.close();
        } else {
            File xmlFile = new File(serverDir, additionalID + ".xml");
            xmlFile.createNewFile();
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(xmlFile));
            out.write(news.getBytes("utf-8"));
            out.close();
            if(includeMedia) {
                Iterator i = ((SQLConnectable) instance.getConnector(connector)).read(
                    "select M.ID,M.FILE_NAME,M.CONTENT from W_NEWS_MEDIA NM, W_MEDIA M where NM.MEDIA_ID=M.ID and NM.NEWS_ID=?",
                    new Object[] {newsID}).iterator();
                while(i.hasNext()) {
                    Object[] m = (Object[]) i.next();
                    File mediaFile = new File(serverDir, additionalID + "_" + m[0] + "_" + m[1]);
                    mediaFile.createNewFile();
                    BufferedOutputStream out2 = new BufferedOutputStream(new FileOutputStream(mediaFile));
                    out2.write((byte[])m[2]);
                    out2.close();
                }
            }
        }
    }
    
    public final String exportNews(
            String connector,
            Long newsID, Long langID,
            String outputEncoding,
            Boolean includeCategories,
            String xslt
        ) throws IOException, PalioException {
            StringWriter writer = new StringWriter();
            writeNewsXML(connector, newsID, langID, new BufferedWriter(writer), outputEncoding, includeCategories);
            // writeNewsXML flushes its BufferedWriter at the end, which is why the StringWriter
            // holds the whole document here.
            String out = writer.toString();
            writer.close();
            return xslt != null ? Xml.transform(out, xslt) : out ;
    }
    
    /** Generates PALIO news XML
     * 
     * @param connector name of the database connector to get the news data from
     * @param newsID ID of the news to be extracted
     * @param langID ID of the language (if null all languages are written)
     * @param out writer to use for output
     * @param outEncoding encoding to be put to generated XML
     * @param includeCategories whether the news categories are written
     * @throws IOException on I/O error
     * @throws palio.PalioException on Palio error
     */
    private void writeNewsXML(String connector, Long newsID, Long langID, BufferedWriter out, String outEncoding, boolean includeCategories)
    throws IOException, PalioException {
        Object[] newsIDTable = new Object[] {newsID};
        SQLConnectable conn = (SQLConnectable) instance.getConnector(connector);
        // Columns are 0 ADDITIONAL_ID, 1 URGENCY, 2 PUBLICATION_DATE and 3 EXPIRE_DATE. Urgency
        // and publication date must be non-null because they are written without a null check.
        Object[] news = conn.readLine(
            "select ADDITIONAL_ID,URGENCY,PUBLICATION_DATE,EXPIRE_DATE,SIGNATURE from W_NEWS where ID=?",
            newsIDTable);
        // A null langID exports every language, one CONTENT element each.
        Iterator stdItems = (langID != null
            ? conn.read(
                "select L.CODE,I.TITLE,I.LEAD,I.COMPILED from W_NEWS_STD_ITEMS I, W_LANGUAGES L "+
                "where L.ID=I.LANGUAGE_ID and I.NEWS_ID=? and I.LANGUAGE_ID=?",
                new Object[] {newsID, langID}).iterator()
            : conn.read(
                "select L.CODE,I.TITLE,I.LEAD,I.COMPILED from W_NEWS_STD_ITEMS I, W_LANGUAGES L "+
                "where L.ID=I.LANGUAGE_ID and I.NEWS_ID=?",
                newsIDTable).iterator()
        );
        Iterator keywords = conn.read(
            "select K.KEYWORD from W_NEWS_KEYWORDS NK, W_KEYWORDS K where NK.KEYWORD_ID=K.ID and NK.NEWS_ID=?",
            newsIDTable).iterator();
        Iterator categories = null;
        if(includeCategories) {
            categories = conn.read(
                "select C.CODE,NC.PUBLICATION_DATE from W_NEWS_CATEGORIES NC, W_CATEGORIES C "+
                "where NC.CATEGORY_ID=C.ID and NC.NEWS_ID=?",
                newsIDTable).iterator();
        }
        // Media are kept as a list rather than an iterator because they are walked twice: once for
        // ATTACHMENTS and once for link replacement in each text.
        LinkedList media = conn.read(
            "select M.ID,M.FILE_NAME,M.DOC_SIZE from W_NEWS_MEDIA NM, W_MEDIA M where NM.MEDIA_ID=M.ID and NM.NEWS_ID=?",
            newsIDTable);
        out.write("<?xml version=\"1.0\" encoding=\"" + outEncoding + "\"?>");
        out.newLine();
        // The public ID is ADDITIONAL_ID or, when that is null, the numeric ID. The same rule
        // names attachments and rewritten media links, so they match the files exportNews writes.
        out.write("<NEWS id=\""); out.write((news[0]!=null) ? news[0].toString() : newsID.toString());
        out.write("\" urgency=\""); out.write(news[1].toString());
        // Attribute values are written as they are; only element text goes through writeStringXML.
        out.write("\" publication_date=\""); out.write(LONG_DATE_FORMAT.format((Date) news[2]));
        // A null expiry date gives an empty expiration_date attribute.
        out.write("\" expiration_date=\""); if(news[3]!=null) out.write(LONG_DATE_FORMAT.format((Date) news[3]));
        out.write("\">"); out.newLine();
        // Empty keyword, category and attachment lists produce no wrapper element at all.
        if(keywords.hasNext()) {
            out.write("\t<KEYWORDS>"); out.newLine();
            while(keywords.hasNext()) {
                out.write("\t\t<KEYWORD>"); writeStringXML(((Object[])keywords.next())[0].toString(), out); out.write("</KEYWORD>");
                out.newLine();
            }
            out.write("\t</KEYWORDS>"); out.newLine();
        }
        // categories stays null when includeCategories is false, so the flag must be tested first.
        if(includeCategories && categories.hasNext()) {
            out.write("\t<CATEGORIES>"); out.newLine();
            while(categories.hasNext()) {
                Object[] category = (Object[]) categories.next();
                out.write("\t\t<CATEGORY publication_date=\"");
                out.write((category[1] != null) ? LONG_DATE_FORMAT.format((Date) category[1]) : "");
                out.write("\">");
                writeStringXML(category[0].toString(), out);
                out.write("</CATEGORY>");
                out.newLine();
            }
            out.write("\t</CATEGORIES>"); out.newLine();
        }
        if(media.size() > 0) {
            out.write("\t<ATTACHMENTS>"); out.newLine();
            Iterator mediaIterator = media.iterator();
            while(mediaIterator.hasNext()) {
                Object[] m = (Object[]) mediaIterator.next();
                // The attachment text is <id>_<mediaId>_<fileName>, e.g. N7_15_photo.jpg, the same
                // name used for the exported media file.
                out.write("\t\t<ATTACHMENT size=\""); out.write(m[2].toString());
                out.write("\">");
                out.write((news[0]!=null) ? news[0].toString() : newsID.toString());
                out.write("_");
                out.write(m[0].toString());
                out.write("_");
                writeStringXML(m[1].toString(), out);
                out.write("</ATTACHMENT>");
                out.newLine();
            }
            out.write("\t</ATTACHMENTS>"); out.newLine();
        }
        while(stdItems.hasNext()) {
            Object[] items = (Object[]) stdItems.next();
            // The link pattern matches the stored "&amp;" form, so replacement has to run before
            // writeStringXML escapes the ampersands again.
            items[3] = replaceMediaLinks((String)items[3], (news[0]!=null) ? news[0].toString() : newsID.toString(), media);
            out.write("\t<CONTENT language=\"");
                out.write(items[0].toString());
            out.write("\">");
                out.newLine();
            out.write("\t\t<TITLE>"); if(items[1]!=null) writeStringXML(items[1].toString(),out); out.write("</TITLE>"); out.newLine();
            out.write("\t\t<LEAD>"); if(items[2]!=null) writeStringXML(items[2].toString(),out); out.write("</LEAD>"); out.newLine();
            out.write("\t\t<TEXT>"); if(items[3]!=null) writeStringXML(items[3].toString(),out); out.write("</TEXT>");out.newLine();
            out.write("\t</CONTENT>"); out.newLine();
        }
        out.write("</NEWS>");
        out.newLine();
        // Flushing is required because the caller reads the underlying writer right after this
        // returns.
        out.flush();
    }
    
    /** Replaces all occurrences of direct media links in news text to reference file names
     * generated by exportNews method.
     * 
     * @param content string in which dynamic links to media (in news) should be replaced
     * @param additionalID additional id of the news
     * @param media list of type [<MEDIA_ID>, <FILE_NAME>, <DOC_SIZE>] containing
     *  all news media
     * @return String the same as content, but with dynamic links replaced
     */
    private String replaceMediaLinks(String content, String additionalID, LinkedList media) {
        String instanceName = instance.getName().replaceAll("\\.","\\.");
        Iterator i = media.iterator();
        while(i.hasNext()) {
            Object[] m = (Object[]) i.next();
            // Each link of the form
            // /palio/html.wmedia?_Instance=<instance>&amp;_ID=<mediaId>&amp;_CheckSum=<signed
            // integer> becomes the exported file name. For example, with ID N7 and media 15
            // "photo.jpg" it becomes N7_15_photo.jpg.
            content = content.replaceAll(
                "\\/palio\\/html\\.wmedia\\?_Instance\\=" + instanceName + "\\&amp\\;_ID\\="+ m[0] + "\\&amp\\;_CheckSum\\=\\-?\\d+",
                additionalID + "_" + m[0] + "_" + m[1]);
        }
        return content;
    }

    /** Writes string to XML stream encoding < & > characters
     *
     * @param string string to be written
     * @param out stream to write the string to
     * @throws IOException on I/O error
     */
    private static void writeStringXML(String string, BufferedWriter out) throws IOException {
        // Only &, < and > are escaped; quotes pass through, so the output is fit for element text
        // but not for attribute values.
        char c;
        for(int i = 0; i < string.length(); i++) {
            c = string.charAt(i);
            switch(c) {
                case '&': {
                    out.write("&amp;");
                    } break;
                case '<': {
                    out.write("&lt;");
                    } break;
                case '>': {
                    out.write("&gt;");
                    } break;
                default: {
                    out.write(c);
                    }
            }
        }
    }

}
