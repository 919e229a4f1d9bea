package palio.config;

import java.io.File;

/**
 * Server-wide settings, set once by the main servlet (html.run) at start, before any other use.
 */
public final class PalioConfig {

	private static final String DEFAULT_CHARSET = "UTF-8";

	/** Zip with the admin patch (database.xml) imported into the _Admin instance when it exists. */
	public static File ADMIN_PATCH_FILE;

	private static File baseDir;
	private static String charset = DEFAULT_CHARSET;
	private static String classpath;

	private PalioConfig() {
	}

	/**
	 * @param baseDir the real path of /WEB-INF
	 * @param charset the charset of pages and requests, null for UTF-8
	 * @param classpath the classpath given to javac for the Java tags
	 */
	public static void init(File baseDir, String charset, String classpath) {
		PalioConfig.baseDir = baseDir;
		PalioConfig.charset = ConfigurationUtils.isFilled(charset) ? charset : DEFAULT_CHARSET;
		PalioConfig.classpath = classpath;
		ADMIN_PATCH_FILE = new File(baseDir, "admin.zip");
	}

	public static File getBaseDir() {
		return baseDir;
	}

	public static String getCharset() {
		return charset;
	}

	public static String getClasspath() {
		return classpath;
	}
}
