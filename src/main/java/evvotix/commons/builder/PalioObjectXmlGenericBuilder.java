package evvotix.commons.builder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Builds an object from the XML content of the evvoTix object with the given code.
 * Subclasses supply the XML source and read the parsed document.
 *
 * @param <T> - type of the built objects.
 */
public abstract class PalioObjectXmlGenericBuilder<T> implements Builder<T> {

	private final String objectCode;

	public PalioObjectXmlGenericBuilder(String objectCode) {
		this.objectCode = objectCode;
	}

	public String getObjectCode() {
		return objectCode;
	}

	@Override
	public T build() {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(getXmlSource());
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException("Unable to parse XML of the object " + objectCode, ex);
		}
		return buildFromDocument(document);
	}

	/**
	 * @return XML source of the object.
	 */
	protected abstract InputSource getXmlSource();

	/**
	 * Builds the object from the parsed XML document.
	 * @param document parsed XML of the object.
	 * @return the built object.
	 */
	protected abstract T buildFromDocument(Document document);

}
