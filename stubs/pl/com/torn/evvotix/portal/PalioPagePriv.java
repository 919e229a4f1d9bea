// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

import java.io.Serializable;
import java.util.Objects;

/**
 * A privilege a page requires (P_PAGES_PRIVS); equal when page and privilege are.
 */
public class PalioPagePriv implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Long pageId;
	private final Long privId;

	public PalioPagePriv(Long pageId, Long privId) {
		this.pageId = pageId;
		this.privId = privId;
	}

	public Long getPageId() {
		return pageId;
	}

	public Long getPrivId() {
		return privId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PalioPagePriv))
			return false;
		PalioPagePriv other = (PalioPagePriv) o;
		return Objects.equals(pageId, other.pageId) && Objects.equals(privId, other.privId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(pageId, privId);
	}
}
