package palio.modules.hetman.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Tools shared by the hetman designer support
 */
public class HetmanTools {

	/**
	 * Reads a class path resource (UTF-8) and replaces each <code>${NAME}</code> by the value of <code>NAME</code> in <code>params</code>
	 * @param path absolute resource path
	 * @param params placeholder values, may be null
	 * @throws IOException when the resource is missing or cannot be read
	 */
	public static String getResourceAsString(String path, Map<String, String> params) throws IOException {
		InputStream in = HetmanTools.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no resource " + path);
		}
		String text;
		try {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				text = text.replace("${" + param.getKey() + "}", param.getValue() != null ? param.getValue() : "");
			}
		}
		return text;
	}
}
