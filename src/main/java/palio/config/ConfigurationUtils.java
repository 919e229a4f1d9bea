package palio.config;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for the XML configuration files (config.xml, the instance files, schema XML).
 * Properties are given as {@code <param name="..." value="..."/>} children. Every method accepts null.
 */
public final class ConfigurationUtils {

	private static final String PARAM = "param";

	private ConfigurationUtils() {
	}

	/** @return the first child element with the given tag, or null */
	public static Element getElement(Element parent, String tag) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tag)) {
				return (Element) node;
			}
		}
		return null;
	}

	/** @return the child elements with the given tag, in document order; empty when parent is null */
	public static List<Element> getElements(Element parent, String tag) {
		if (parent == null) {
			return Collections.emptyList();
		}
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tag)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/** @return the values of the given attributes in order; null for a missing or empty one, all null when element is null */
	public static String[] getAttribiutes(Element element, String... names) {
		String[] values = new String[names.length];
		if (element != null) {
			for (int i = 0; i < names.length; i++) {
				String value = element.getAttribute(names[i]);
				values[i] = isFilled(value) ? value : null;
			}
		}
		return values;
	}

	public static boolean isFilled(String value) {
		return palio.Utils.isFilled(value);
	}

	/** @return true for "true" in any case, false otherwise (also for null) */
	public static boolean parseBoolean(String value) {
		return Boolean.parseBoolean(value);
	}

	/** @return the params of the element and its {@code class} attribute, when set; empty when element is null */
	public static Properties getProperties(Element element) {
		Properties properties = new Properties();
		if (element != null) {
			String className = element.getAttribute("class");
			if (isFilled(className)) {
				properties.setProperty("class", className);
			}
			for (Element param : getElements(element, PARAM)) {
				properties.setProperty(param.getAttribute("name"), param.getAttribute("value"));
			}
		}
		return properties;
	}

	/** @return the params of the element with {@code class} set to className */
	public static Properties createPropertiesForService(Element element, String className) {
		Properties properties = getProperties(element);
		properties.setProperty("class", className);
		return properties;
	}

	/** @return the params of the element by name, in document order; null when element is null */
	public static Map<String, String> getParams(Element element) {
		if (element == null) {
			return null;
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (Element param : getElements(element, PARAM)) {
			params.put(param.getAttribute("name"), param.getAttribute("value"));
		}
		return params;
	}

	/** @return the parsed document, or null when file is null */
	public static Document loadDocumentFromFile(File file) throws SAXException, IOException, ParserConfigurationException {
		if (file == null) {
			return null;
		}
		return newDocumentBuilder().parse(file);
	}

	/** @return the parsed document, or null when text is null */
	public static Document loadDocumentFromText(String text) throws SAXException, IOException, ParserConfigurationException {
		if (text == null) {
			return null;
		}
		return newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// files are read without validation: an external DTD (urlrewrite.xml's) is not fetched
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}
}
