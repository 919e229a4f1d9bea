/*
 * Builds XML output step by step, parses XML into per-element callbacks, and runs XSLT and XPath
 * over XML strings. The document being built is an XmlDocument kept as module data of the current
 * Instance under "xml.XmlDocument". A createDocument overload stores it, addElement and addText
 * write into it, and closeDocument removes it and returns its bytes, so calls must follow that
 * order and only one document can be open per instance at a time. The parser and all three DOM
 * builders switch off external entities and external DTD loading before reading input.
 */
package palio.modules;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import evvotix.modules.PalioParam;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.modules.xml.XmlDocument;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

@SuppressWarnings("unchecked")
public class Xml extends Module {
	/**
	 * Shared by every parse call and configured once in the static block; parseDocument creates
	 * parsers from it inside a synchronized block because a JAXP factory is not guaranteed to be
	 * thread-safe.
	 */
	private final static SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	private final static String VERSION = "1.4.1";
	
	static {
		// Sets a JVM-wide system property, so every TransformerFactory.newInstance() in the
		// process, including the one in transform, picks this implementation.
		System.setProperty("javax.xml.transform.TransformerFactory",
			"org.apache.xalan.processor.TransformerFactoryImpl");
		ModuleManager.registerModule("xml", Xml.class, 2);
		// The three features are set in order inside one try, so if the parser rejects one, the
		// features after it are not set either, and the exception is swallowed.
		try {
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// parser implementation does not support these features
		}
	}
	
	public Xml(Instance instance, Properties parameters) {
		super(instance, parameters);
	}
	
	@Override
	public String getVersion() {
		return VERSION;
	}
	
	/**
	 * Fails with "document exists" while an earlier document is still open in the current
	 * instance; closeDocument must run first.
	 */
	public void createDocument() throws SAXException, PalioException {
		if (getXmlDocument()!=null) throw new PalioException("document exists");
		Instance.getCurrent().setModuleData("xml.XmlDocument", new XmlDocument(null));
	}
	
    public void createDocument(Map properties) throws SAXException, PalioException {
        if (getXmlDocument()!=null) throw new PalioException("document exists");
        Instance.getCurrent().setModuleData("xml.XmlDocument", new XmlDocument(properties));
    }
	
	public void createDocument(
		String encoding,
		Boolean indent) throws SAXException, PalioException {
		createDocument(encoding, indent, null, null, null);
	}
	
	/**
	 * Converts the arguments into JAXP OutputKeys entries and leaves out any null argument so the
	 * serializer default applies; for example encoding "UTF-8" with indent true and the rest null
	 * gives {encoding=UTF-8, indent=yes}.
	 */
	public void createDocument(
		String encoding,
		Boolean indent,
		String doctypeSystem,
		String doctypePublic,
		Boolean standalone) throws SAXException, PalioException {
		if (getXmlDocument() != null) 
			throw new PalioException("document exists");
		Map properties = new HashMap(4);
		if (encoding != null) properties.put(OutputKeys.ENCODING, encoding);
		if (doctypeSystem != null) properties.put(OutputKeys.DOCTYPE_SYSTEM, doctypeSystem);
		if (doctypePublic != null)
			properties.put(OutputKeys.DOCTYPE_PUBLIC, doctypePublic);
		if (indent != null) properties.put(OutputKeys.INDENT, indent.booleanValue() ? "yes" : "no");
		if (standalone != null)
			properties.put(OutputKeys.STANDALONE, standalone.booleanValue() ? "yes" : "no");
		Instance.getCurrent().setModuleData("xml.XmlDocument", new XmlDocument(properties));
	}
	
	/**
	 * The overloads that take a PalioCode run it between the start and end tags, so any addElement
	 * or addText it calls is nested inside this element; the String overloads write the string as
	 * the element's text.
	 */
	public void addElement(final String element) throws SAXException, PalioException {
		addElement(element, (Map) null, (PalioCode) null);
	}
	
	public void addElement(final String element, final PalioCode value) throws SAXException, PalioException {
		addElement(element, (Map) null, value);
	}
	
	/**
	 * Requires an open document: with none, getXmlDocument returns null and the startElement call
	 * fails.
	 */
	public void addElement(final String element, final String value) throws SAXException {
		final XmlDocument doc = getXmlDocument();
		doc.startElement(element, (Map) null);
		if (value != null) doc.addText(value);
		doc.stopElement(element);
	}
	
	public void addElement(final String element, final Map attributes) throws SAXException, PalioException {
		addElement(element, attributes, (PalioCode) null);
	}
	
	public void addElement(final String element, final Object[] attributes) throws SAXException, PalioException {
		addElement(element, attributes, (PalioCode) null);
	}
	
	public void addElement(final String element, final Map attributes, final PalioCode value) throws SAXException, PalioException {
		final XmlDocument doc = getXmlDocument();
		doc.startElement(element, attributes);
		// Runs the script code after the start tag is written, so everything it adds becomes this
		// element's content before the end tag.
		if (value != null) PalioCompiler.execute(value.code);
		doc.stopElement(element);
	}
	
	public void addElement(final String element, final Map attributes, final String value) throws SAXException {
		final XmlDocument doc = getXmlDocument();
		doc.startElement(element, attributes);
		if (value != null) doc.addText(value);
		doc.stopElement(element);
	}
	
	public void addElement(
		final String element,
		final Object[] attributes,
		final String value) throws SAXException {
		final XmlDocument doc = getXmlDocument();
		doc.startElement(element, attributes);
		if (value != null) doc.addText(value);
		doc.stopElement(element);
	}
	
	public void addElement(
		final String element,
		final Object[] attributes,
		final PalioCode value) throws SAXException, PalioException {
		final XmlDocument doc = getXmlDocument();
		doc.startElement(element, attributes);
		if (value != null) PalioCompiler.execute(value.code);
		doc.stopElement(element);
	}
	
	/**
	 * A null text adds nothing instead of reaching the document.
	 */
	public void addText(final String text) throws SAXException {
		if (text == null) return;
		getXmlDocument().addText(text);
	}
	
	/**
	 * The module data is cleared before close() runs, so a new createDocument is allowed even if
	 * closing throws; with no open document the result is null.
	 */
	public byte[] closeDocument() throws SAXException {
		final XmlDocument doc = getXmlDocument();
		Instance.getCurrent().setModuleData("xml.XmlDocument", null);
		return (doc != null) ? doc.close() : null;
	}
	
	/**
	 * Returns null when no document is open in the current instance.
	 */
	private XmlDocument getXmlDocument() {
		return (XmlDocument) Instance.getCurrent().getModuleData("xml.XmlDocument");
	}
	
	public void parseDocument(
		@PalioParam(meaning=PalioParamMeaning.OBJECT_ID)
		Long callbackObjectID,
		String document) throws IOException, SAXException {
		parseDocument(callbackObjectID, new InputSource(new StringReader(document)));
	}
	
	/**
	 * Resolves the callback object's code to its ID through the instance's code cache, then parses
	 * the same way as the ID overload.
	 */
	public void parseDocument(
		@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE)
		String callbackObjectCode,
		String document) throws IOException, SAXException, PalioException {
		parseDocument(instance.getElementByCodeCache().getObject(callbackObjectCode), new InputSource(new StringReader(document)));
	}
	
	/**
	 * The bytes are decoded with the given charset; an unknown charset name makes
	 * InputStreamReader throw before any parsing starts.
	 */
	public void parseDocument(
		@PalioParam(meaning=PalioParamMeaning.OBJECT_ID)
		Long callbackObjectID,
		byte[] document,
		String charset) throws SAXException, IOException {
		final ByteArrayInputStream bis = new ByteArrayInputStream(document);
		final Reader input = new InputStreamReader(bis, charset);
		final BufferedReader br = new BufferedReader(input);
		parseDocument(callbackObjectID, new InputSource(br));
		input.close();
	}
	
	public void parseDocument(
		@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE)
		String callbackObjectCode,
		byte[] document,
		String charset) throws SAXException, IOException, PalioException {
		parseDocument(instance.getElementByCodeCache().getObject(callbackObjectCode), document, charset);
	}
	
	/**
	 * Sends each element to the callback object once, with arguments {qName, attribute map or
	 * null, path from the root to the element, text or null}. Sending is deferred until the next
	 * start tag or the element's own end tag, so the element's text can be collected first. For <a
	 * x="1">hi<b/>tail</a>: "a" is sent with {x=1}, path [a], text "hi" when <b> starts; "b" is
	 * sent with path [a,b] when it ends; "tail" has no pending element and is dropped.
	 */
	private void parseDocument(
		final Long callbackObjectID,
		final InputSource document) throws SAXException, IOException {
		SAXParser parser;
		try {
			// Factory access is serialized; each parse still gets its own parser and handler
			// state.
			synchronized(parserFactory) {parser = parserFactory.newSAXParser();}
		} catch (ParserConfigurationException pce) {
			// Configuration failures are rethrown unchecked because this method only declares SAX
			// and IO exceptions.
			throw new RuntimeException(pce);
		}
		// Stack of the qNames of currently open elements; a toArray snapshot becomes the path
		// argument.
		final List<Object> context = new ArrayList<Object>(32);
		// pending callback arguments: { name, attributes, path, text }; sent to the callback
		// when the next element starts or the current one ends
		final Object [] elementToReturn = new Object[]{null};
		XMLReader reader = parser.getXMLReader();
		reader.setContentHandler(new DefaultHandler() {
			
			@Override
			public void startElement(
			String uri,
			String localName,
			String qName,
			Attributes atts) {
				try {
					// Flushes the parent's pending arguments before the child starts, so the
					// parent is always sent before its children.
					if (elementToReturn[0] != null) {
						Instance.
							getCurrent().
							getInstance()
							.getObject(callbackObjectID)
							.execute((Object[])elementToReturn[0]);
						// Cleared so the same arguments are never sent twice.
						elementToReturn[0] = null;
					}
					context.add(qName);
					Map<String, String> attributes = null;
					if (atts != null && atts.getLength() > 0) {
						attributes = new HashMap<String, String>(atts.getLength());
						// Attribute names are unique in well-formed XML, so putting them into the
						// HashMap in reverse order loses nothing.
						for (int i = atts.getLength()-1; i>=0; i--) {
							attributes.put(atts.getQName(i), atts.getValue(i));
						}
					}
					// The path is copied now, so later pushes and pops on context do not change
					// it.
					elementToReturn[0] = new Object[] { qName, attributes, context.toArray(), null};
				} catch (PalioException e) {
					// The callback's PalioException is wrapped unchecked and propagates out of
					// reader.parse.
					throw new RuntimeException(e);
				}
			}
			
			@Override
			public void endElement(
			String uri,
			String localName,
			String qName) {
				try {
					if (elementToReturn[0] != null) {
						Instance
							.getCurrent()
							.getInstance()
							.getObject(callbackObjectID)
							.execute((Object[])elementToReturn[0]);
						elementToReturn[0] = null;
					}
					// Pops this element after its callback, keeping context in step with the open
					// tags.
					context.remove(context.size()-1);
				} catch (PalioException e) {
					throw new RuntimeException(e);
				}
			}
			
			@Override
			public void characters(char[] ch, int start, int length) {
				final String text = new String(ch, start, length);
				// The parser may split text across several calls; only chunks that are empty or
				// exactly "\n" are skipped, so other whitespace such as "\n  " is still appended.
				if ("".equals(text) || "\n".equals(text)) return;
				final Object[] params = (Object[])elementToReturn[0];
				// Text arriving after the pending element has been sent, such as text following a
				// child element, is discarded.
				if (params!=null) {
					final String currText = (String)params[3];
					params[3] = (currText!=null ? currText + text : text);
				}
			}
		});
		reader.parse(document);
	}
	
	/**
	 * Parses xml into a DOM, compiles xsl from its bytes, passes each params entry as a stylesheet
	 * parameter, and decodes the serialized output. A TransformerException is reported with its
	 * message and location, and any other failure is wrapped in a PalioException.
	 */
	public static String transform(String xml, String xsl, Map params, String xslEncoding, String outputEncoding) throws PalioException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final Document document = builder.parse(new InputSource(new StringReader(xml)));
			final TransformerFactory tFactory = TransformerFactory.newInstance();
			// With xslEncoding null, the stylesheet is turned into bytes with the platform default
			// charset.
			final StreamSource stylesource = new StreamSource(new ByteArrayInputStream((xslEncoding==null ? xsl.getBytes() : xsl.getBytes(xslEncoding))));
			final Transformer transformer = tFactory.newTransformer(stylesource);
			final DOMSource source = new DOMSource(document);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final StreamResult result = new StreamResult(out);
			// Every key must be a String, or the cast in the loop throws and the failure is
			// wrapped in a PalioException.
			if (params!=null && !params.isEmpty()) {
				Iterator it = params.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					transformer.setParameter(key, params.get(key));
				}
			}
			transformer.transform(source, result);
			// Decodes the output bytes with outputEncoding, or with the platform default when it
			// is null, so it should match the encoding the stylesheet's output settings produce.
			return (outputEncoding == null ? out.toString() : out.toString(outputEncoding));
		} catch (TransformerException e) {
			throw new PalioException(e.getMessageAndLocation(), e);
		} catch (Exception ex) {
			throw new PalioException(ex);
		}
	}
	
	public static String transform(String xml, String xsl) throws PalioException {
		return transform(xml, xsl, null, null, null);
	}
	
	/**
	 * Returns the expression's result converted to a string, for example the text of the first
	 * matching node.
	 */
	public static String evaluateXPathExpression(String xml, String expression) throws PalioException {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(expression, parseXPathSource(xml));
		} catch (XPathExpressionException e) {
			throw new PalioException(e);
		} catch (ParserConfigurationException e) {
			throw new PalioException(e);
		} catch (SAXException e) {
			throw new PalioException(e);
		} catch (IOException e) {
			throw new PalioException(e);
		}
	}
	
	/**
	 * This builder is namespace-aware, unlike the builders in transform and
	 * evaluateXPathExpressions.
	 */
	private static Document parseXPathSource(String xml) throws ParserConfigurationException, SAXException, IOException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
	
	/**
	 * A null array gives null, and a null entry gives a null result at the same index. Entries are
	 * evaluated from last to first, so the index in the error message is the one that failed: with
	 * three expressions and a failure at index 1, index 2 has already succeeded and the message
	 * names 1. An index of -1 means parsing the XML failed.
	 */
	public static Object[] evaluateXPathExpressions(String xml, Object[] expressions) throws PalioException {
		if (expressions==null) return null;
		int i = -1;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			XPath processor = XPathFactory.newInstance().newXPath();
			Object[] results = new Object[expressions.length];
			for (i = expressions.length-1; i>=0; i--) {
				results[i] = (expressions[i]!=null ? processor.evaluate(expressions[i].toString(), document) : null);
			}
			return results;
		} catch (Exception e) {
			throw new PalioException("Exception at expression " + i, e);
		}
	}
	
	/**
	 * Returns the text content of each matched node in the order of the node list, or an empty
	 * list when nothing matches.
	 */
	public static LinkedList evaluateXPathAsNodesText(String xml, String expression) throws PalioException {
		try {
			// NODESET requires the expression to yield a node-set; a string or number result
			// raises an XPathExpressionException, which is wrapped in a PalioException.
			NodeList list = (NodeList)XPathFactory.newInstance().newXPath().evaluate(expression, parseXPathSource(xml),XPathConstants.NODESET);
			LinkedList result = new LinkedList();
			for (int i = 0; i<list.getLength(); i++) {
				Node node = list.item(i);
				result.add(node.getTextContent());
			}
			return result;
		} catch (XPathExpressionException e) {
			throw new PalioException(e);
		} catch (ParserConfigurationException e) {
			throw new PalioException(e);
		} catch (SAXException e) {
			throw new PalioException(e);
		} catch (IOException e) {
			throw new PalioException(e);
		}
	}
}
