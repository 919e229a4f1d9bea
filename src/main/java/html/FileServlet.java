/*
 * Serves files from one local folder, chosen at init from the "basePath" init parameter or else a
 * "static" folder under the Palio base directory. Each request's path info is resolved against
 * that folder and checked to stay inside it. A readable file is handed back with its name,
 * modification time, length and an open buffered stream; any other case yields null.
 */
package html;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;

public class FileServlet extends StaticResourceServlet {

	/**
	 * The base path parameter.
	 */
	public static final String PARAM_BASE_PATH = "basePath";
	
	/**
	 * The base path to local folder where files are located.
	 */
	private File basePath;

	@Override
	public void init() throws ServletException {
		String basePathParam = getServletConfig().getInitParameter(PARAM_BASE_PATH);
		this.basePath = (basePathParam != null) 
				? new File(basePathParam) 
				: new File(PalioConfig.getBaseDir(), "static");
	}

	@Override
	protected StaticResourceServlet.StaticResource getStaticResource(HttpServletRequest request, HttpServletResponse response) {
		if (request.getPathInfo() == null) {
			return null;
		}
		// Path info keeps its leading slash, but File joins it under basePath rather than treating
		// it as absolute.
		File file = new File(basePath, request.getPathInfo());
		// Example: base "/srv/static" and path info "/../x.txt" normalize to "/srv/x.txt", which
		// fails the check and returns null.
		if (!isInsideBasePath(file) || !file.exists()) {
			return null;
		}
		try {
			return new StaticResource(file.getName(),
					null,
					file.lastModified(),
					file.length(),
					new BufferedInputStream(new FileInputStream(file))
			);
		} catch (FileNotFoundException ex) {
			// Also reached for a directory, since FileInputStream on a directory throws
			// FileNotFoundException.
			return null;
		}
	}

	private boolean isInsideBasePath(File file) {
		try {
			// Both paths are made absolute and normalized so "." and ".." are folded out first;
			// Path.startsWith then compares whole name elements, so "/srv/static2" is not inside
			// "/srv/static".
			Path base = basePath.getAbsoluteFile().toPath().normalize();
			Path path = file.getAbsoluteFile().toPath().normalize();
			return path.startsWith(base);
		} catch (InvalidPathException ex) {
			// A name the platform cannot turn into a Path counts as outside.
			return false;
		}
	}

}
