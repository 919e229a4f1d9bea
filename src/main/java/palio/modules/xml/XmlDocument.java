/*
 * Builds an XML document in memory by feeding SAX events into a JAXP identity TransformerHandler,
 * which serializes them into a byte buffer. The constructor creates the handler, applies any
 * output properties, attaches the buffer and starts the document. Callers then send startElement,
 * addText and stopElement calls in nesting order, and finally call close, which ends the document
 * and returns the bytes. The factory is shared by all instances; each instance owns its handler
 * and buffer.
 */
package palio.modules.xml;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlDocument {
    /**
     * Shared by every XmlDocument, so the constructor locks on it while creating a handler.
     */
    private static final SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
    
    private final TransformerHandler handler;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
    
    public XmlDocument(Map properties) throws SAXException {
        try {
            synchronized (factory) {
                handler = factory.newTransformerHandler();
            }
            // A null map keeps the transformer's default output settings. Otherwise each entry is
            // copied into Properties, for example {"indent": "yes"}.
            if (properties != null) {
                Transformer transformer = handler.getTransformer();
                Properties p = new Properties();
                p.putAll(properties);
                transformer.setOutputProperties(p);
            }
            // The result has to be attached before startDocument, because events sent earlier
            // would have no destination.
            handler.setResult(new StreamResult(out));
            handler.startDocument();
        } catch (TransformerConfigurationException e) {
            // Configuration failures are wrapped unchecked, so the constructor only declares
            // SAXException.
            throw new RuntimeException(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    public void startElement(String name, Map attributes) throws SAXException {
        // A null map gives an element without attributes.
        if (attributes == null) {
            handler.startElement("", "", name, new AttributesImpl());
        } else {
            AttributesImpl atts = new AttributesImpl();
            Iterator i = attributes.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                // Every value goes through toString and is typed CDATA, so a null value throws
                // here. The empty URI and local name leave only the qualified name in use.
                atts.addAttribute("", "", key, "CDATA", attributes.get(key).toString());
            }
            handler.startElement("", "", name, atts);
        }
    }
    
    public void startElement(String name, Object[] attributes) throws SAXException {
        if (attributes == null) {
            handler.startElement("", "", name, new AttributesImpl());
        } else {
            AttributesImpl atts = new AttributesImpl();
            // attributes are given as alternating name/value pairs
            for (int i = 0; i < attributes.length - 1; i += 2) {
                atts.addAttribute(
                    "", "",
                    attributes[i].toString(), "CDATA", attributes[i + 1] != null ? attributes[i + 1].toString() : ""
                );
            }
            handler.startElement("", "", name, atts);
        }
    }
    
    /**
     * For well-formed output the name must match the innermost open element; nothing here checks
     * that.
     */
    public void stopElement(String name) throws SAXException {
        handler.endElement("", "", name);
    }
    
    public void addText(String text) throws SAXException {
        // The whole string is sent as one characters event, and the serializer escapes markup
        // characters such as < and &.
        handler.characters(text.toCharArray(), 0, text.length());
    }
    
    /**
     * Must come last: endDocument makes the serializer finish writing into the buffer before the
     * bytes are copied out.
     */
    public byte[] close() throws SAXException {
        handler.endDocument();
        return out.toByteArray();
    }

}
