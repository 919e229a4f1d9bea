package palio.util;

/**
 * Helpers for HTTP request headers.
 */
public class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * Checks an If-None-Match header against the current entity tag of a resource.
	 *
	 * @param ifNoneMatch value of the If-None-Match header: <code>*</code> or a comma separated list of
	 *                    (possibly weak <code>W/</code>, possibly quoted) entity tags
	 * @param etag        current entity tag of the resource
	 * @return <code>true</code> if the header matches the tag (weak comparison), so the client copy is still valid
	 */
	public static boolean matches(String ifNoneMatch, String etag) {
		if (ifNoneMatch == null || etag == null) {
			return false;
		}
		String tag = opaqueTag(etag);
		String header = ifNoneMatch.trim();
		if (header.equals("*") || opaqueTag(header).equals(tag)) {
			return true;
		}
		for (String item : header.split(",")) {
			item = item.trim();
			if (item.equals("*") || opaqueTag(item).equals(tag)) {
				return true;
			}
		}
		return false;
	}

	/** Strips the weak marker and the quotes of an entity tag. */
	private static String opaqueTag(String tag) {
		tag = tag.trim();
		if (tag.startsWith("W/") || tag.startsWith("w/")) {
			tag = tag.substring(2).trim();
		}
		if (tag.length() >= 2 && tag.charAt(0) == '"' && tag.charAt(tag.length() - 1) == '"') {
			tag = tag.substring(1, tag.length() - 1);
		}
		return tag;
	}

	/**
	 * Checks whether an Accept-like header (Accept, Accept-Encoding ...) accepts the given value.
	 * Wildcards (<code>*</code>, <code>*&#47;*</code>, <code>type/*</code>) are honoured, the most specific
	 * matching entry decides, and an entry with <code>q=0</code> means "not accepted".
	 *
	 * @param header value of the header, a comma separated list of values with optional parameters
	 * @param value  value to look for, e.g. <code>gzip</code> or <code>text/html</code>
	 * @return <code>true</code> if the value is accepted
	 */
	public static boolean accepts(String header, String value) {
		if (header == null || value == null) {
			return false;
		}
		value = value.trim().toLowerCase();
		int slash = value.indexOf('/');
		String typeWildcard = slash > 0 ? value.substring(0, slash) + "/*" : null;
		int bestRank = 0;
		boolean accepted = false;
		for (String item : header.split(",")) {
			String[] parts = item.split(";");
			String name = parts[0].trim().toLowerCase();
			int rank;
			if (name.equals(value)) {
				rank = 3;
			} else if (typeWildcard != null && name.equals(typeWildcard)) {
				rank = 2;
			} else if (name.equals("*") || name.equals("*/*")) {
				rank = 1;
			} else {
				continue;
			}
			if (rank <= bestRank) {
				continue;
			}
			bestRank = rank;
			accepted = quality(parts) > 0;
		}
		return accepted;
	}

	/** Reads the q parameter of a header entry (1 when absent or unreadable). */
	private static double quality(String[] parts) {
		for (int i = 1; i < parts.length; i++) {
			String param = parts[i].trim();
			if (param.length() > 1 && (param.charAt(0) == 'q' || param.charAt(0) == 'Q')) {
				int eq = param.indexOf('=');
				if (eq > 0 && param.substring(1, eq).trim().isEmpty()) {
					try {
						return Double.parseDouble(param.substring(eq + 1).trim());
					} catch (NumberFormatException e) {
						return 1;
					}
				}
			}
		}
		return 1;
	}

}
