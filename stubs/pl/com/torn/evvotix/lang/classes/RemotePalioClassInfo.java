// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.classes;

import java.io.Serializable;

/**
 * A class as the designer sees it: its serializable description.
 */
public class RemotePalioClassInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final RemotePalioClassInternalData internalData;

	RemotePalioClassInfo(RemotePalioClassInternalData internalData) {
		this.internalData = internalData;
	}

	public RemotePalioClassInternalData getInternalData() {
		return internalData;
	}
}
