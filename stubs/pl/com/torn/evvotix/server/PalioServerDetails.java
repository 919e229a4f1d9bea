// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The server's version and instances, for the designer's login.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PalioServerDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private String version;
	private List<String> instances = new ArrayList<String>();

	public PalioServerDetails() {
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setInstances(Collection<String> instances) {
		this.instances = new ArrayList<String>(instances);
	}
}
