// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.util;

/**
 * Dotted version numbers ("7.4.0"): comparison, and the Palio compatibility level as an int
 * (major * 10000 + minor * 100 + micro, so "7.4" is 70400).
 */
public final class VersionUtils {

	private VersionUtils() {
	}

	/** @return the level of a "major[.minor[.micro]]" version; missing parts count as 0 */
	public static int decodePalioVersion(String version) {
		long[] parts = parse(version);
		return (int) (part(parts, 0) * 10000 + part(parts, 1) * 100 + part(parts, 2));
	}

	/** @return "major.minor.micro" of a level made by {@link #decodePalioVersion(String)} */
	public static String encodePalioVersion(int version) {
		return (version / 10000) + "." + (version / 100 % 100) + "." + (version % 100);
	}

	/**
	 * Compares dotted versions part by part, numerically; a missing part counts as 0 and only the
	 * leading digits of a part count ("9.6beta1" is 9.6).
	 *
	 * @return less than, equal to or greater than 0 as a is lower than, equal to or higher than b
	 */
	public static int compareVersions(String a, String b) {
		long[] partsA = parse(a);
		long[] partsB = parse(b);
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			int result = Long.compare(part(partsA, i), part(partsB, i));
			if (result != 0)
				return result;
		}
		return 0;
	}

	/** {@link #compareVersions(String, String)} with commas removed first (PostgreSQL writes "10.4,"). */
	public static int compareVersionsWithoutCommas(String a, String b) {
		return compareVersions(a.replace(",", ""), b.replace(",", ""));
	}

	private static long[] parse(String version) {
		String[] texts = version.trim().split("\\.");
		long[] parts = new long[texts.length];
		for (int i = 0; i < texts.length; i++) {
			int end = 0;
			while (end < texts[i].length() && end < 18 && Character.isDigit(texts[i].charAt(end)))
				end++;
			parts[i] = end > 0 ? Long.parseLong(texts[i].substring(0, end)) : 0;
		}
		return parts;
	}

	private static long part(long[] parts, int i) {
		return i < parts.length ? parts[i] : 0;
	}
}
