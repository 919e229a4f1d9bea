// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.util.soap;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A Java-serialized object as a SOAP parameter or result (made and read by {@link MTOMUtils});
 * the bytes travel as an MTOM attachment where the endpoint has MTOM on, inline base64 elsewhere.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MTOMWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the gzipped serialized object */
	byte[] data;
	/** name of the class the object was declared as */
	String type;
	/** specification version of the side that made it; may be null */
	String version;

	public MTOMWrapper() {
	}
}
