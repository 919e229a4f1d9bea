package html;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Element;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.InstancesConfiguration;
import palio.Logger;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.ConfigurationUtils;
import palio.config.PalioConfig;
import palio.modules.Page;
import palio.modules.Text;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.util.HttpUtils;

/**
 * The main servlet: starts the server (load-on-startup) and serves the pages of the instances.
 * Its class is also the anchor of the html/resources files.
 */
@SuppressWarnings("serial")
public final class run extends HttpServlet {

	/** main configuration file, relative to /WEB-INF */
	private static final String CONFIG_FILE = "config.xml";

	/** parameter carrying the unique ID of a page that requires one */
	private static final String UNIQUE_ID_PARAM = "_UniqueID";

	// ------------------------------------------------------------- start --

	@Override
	public void init() throws ServletException {
		ServletContext ctx = getServletContext();
		String webInf = ctx.getRealPath("/WEB-INF");
		if (webInf == null) {
			throw new ServletException("The web application must be deployed unpacked: no real path of /WEB-INF");
		}
		File baseDir = new File(webInf);
		Element config;
		try {
			config = ConfigurationUtils.loadDocumentFromFile(new File(baseDir, CONFIG_FILE)).getDocumentElement();
		} catch (Exception e) {
			throw new ServletException("Cannot read /WEB-INF/" + CONFIG_FILE, e);
		}
		Set<File> classpath = getClasspath(baseDir);

		// base dir, charset and classpath come first: the logger, Version and every servlet read them
		StringBuilder classpathString = new StringBuilder(4096);
		for (File file : classpath) {
			if (classpathString.length() > 0) {
				classpathString.append(File.pathSeparatorChar);
			}
			classpathString.append(file.getPath());
		}
		PalioConfig.init(baseDir, ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(config, "charset"), "name")[0],
				classpathString.toString());

		Logger.setContext(ctx);
		String[] logs = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(config, "logs"), "dir", "level", "pattern", "appender");
		if (logs[0] != null) {
			File logsDir = new File(logs[0]);
			Logger.setLogsDirectory(logsDir.isAbsolute() ? logsDir : new File(baseDir, logs[0]));
		}
		if (logs[1] != null) {
			Logger.setDefaultLevel(logs[1]);
		}
		if (logs[2] != null) {
			Logger.setDefaultPattern(logs[2]);
		}
		if (logs[3] != null) {
			Logger.setLogFileAppender(logs[3]);
		}
		Logger.info("evvoTix starting, base dir: " + baseDir + ", charset: " + PalioConfig.getCharset());
		Logger.startExternalLoggers(); // after the first message, which creates the logs directory

		// instances build their cookie names and Groovy directories from the context path
		String contextPath = ctx.getContextPath();
		PalioServer.setContextPath(contextPath.isEmpty() ? "/" : contextPath);

		String[] admin = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(config, "admin"), "user", "password", "algorithm");
		if (admin[0] != null && admin[1] != null) {
			try {
				// with an algorithm the password is the hex digest, otherwise the plain password
				PalioServer.setAdmin(admin[0], admin[2] != null ? Hex.decodeHex(admin[1].toCharArray()) : admin[1].getBytes(), admin[2]);
			} catch (DecoderException e) {
				Logger.error("Server admin ignored: the password is not a hex digest", e);
			}
		}

		// modules register themselves in their static initialisers, before any instance starts
		ModuleManager.scanClasspathForModules(classpath.toArray(new File[classpath.size()]));

		String[] instances = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(config, "instances"), "dir", "default");
		File instancesDir = new File(instances[0] != null ? instances[0] : "instances");
		InstancesConfiguration.setInstancesDir(instancesDir.isAbsolute() ? instancesDir : new File(baseDir, instancesDir.getPath()));
		if (instances[1] != null) {
			PalioServer.setDefaultInstance(instances[1]);
		}

		for (Element listener : ConfigurationUtils.getElements(config, "listener")) {
			startGlobalListener(listener.getAttribute("name"), ConfigurationUtils.getProperties(listener));
		}
		for (Element designer : ConfigurationUtils.getElements(config, "designer")) {
			startGlobalListener(designer.getAttribute("name"),
					ConfigurationUtils.createPropertiesForService(designer, "palio.listeners.DesignerService"));
		}

		PalioServer.startAllInstances(config);
	}

	private static void startGlobalListener(String name, Properties params) {
		try {
			PalioServer.startGlobalListener(name, params);
			Logger.info("Listener " + name + " started");
		} catch (PalioException e) {
			Logger.error("Listener " + name + " not started", e);
		}
	}

	/**
	 * WEB-INF/classes, WEB-INF/lib/*.jar and the directories and jars of the web application's class loader
	 * (under mvn jetty:run the classes are in target/classes and the jars in the local repository).
	 */
	private static Set<File> getClasspath(File baseDir) throws ServletException {
		Set<File> files = new LinkedHashSet<File>();
		try {
			File classes = new File(baseDir, "classes");
			if (classes.isDirectory()) {
				files.add(classes.getCanonicalFile());
			}
			File[] jars = new File(baseDir, "lib").listFiles(new FileFilter() {
				public boolean accept(File file) { return file.getName().endsWith(".jar"); }
			});
			if (jars != null) {
				Arrays.sort(jars);
				for (File jar : jars) {
					files.add(jar.getCanonicalFile());
				}
			}
			ClassLoader loader = run.class.getClassLoader();
			if (loader instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) loader).getURLs()) {
					if ("file".equals(url.getProtocol())) {
						File file = new File(url.toURI()).getCanonicalFile();
						if (file.exists()) {
							files.add(file);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new ServletException(e);
		} catch (URISyntaxException e) {
			throw new ServletException(e);
		}
		return files;
	}

	@Override
	public void destroy() {
		PalioServer.shutdownGlobalListeners();
		PalioServer.shutdownAllInstances();
	}

	// ------------------------------------------------------------- pages --

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding(PalioConfig.getCharset());
		String instanceName = ValidParameterReader.getParameter(request, "_Instance");
		if (instanceName == null) {
			instanceName = PalioServer.resolveInstanceName(request.getServerName());
		}
		Thread.currentThread().setName("evvoTix - " + instanceName + " - html.run - " + request.getRemoteAddr());
		Instance instance = PalioServer.getInstance(instanceName);
		if (instanceEnabled(instance, request)) {
			try {
				try {
					instance.reserveCapacity();
				} catch (PalioException e) {
					e.setCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
					throw e;
				}
				runPage(instance, request, response);
			} catch (PalioException e) {
				boolean httpError = e.getCode() >= 400 && e.getCode() < 600;
				if (!httpError) {
					Logger.error(instance, "html.run: " + request.getQueryString(), e);
				}
				mainErrorFormat(response, Messages.getLabel("Error.Name"), e.getMessage(), e.getCode(), httpError ? null : e);
			} catch (RuntimeException e) {
				Logger.error(instance, "html.run: " + request.getQueryString(), e);
				mainErrorFormat(response, Messages.getLabel("Error.Name"), e.toString(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			} finally {
				instance.releaseCapacity();
				instance.clearThreadResources();
			}
		} else {
			mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + instanceName);
		}
		Thread.currentThread().setName("Empty-html.run");
	}

	private static void runPage(Instance instance, HttpServletRequest request, HttpServletResponse response) throws PalioException, IOException {
		String pageParam = ValidParameterReader.getParameter(request, "_PageID");
		Long pageID = null;
		if (pageParam != null) {
			try {
				pageID = Long.valueOf(pageParam);
			} catch (NumberFormatException e) {
				throw new PalioException(HttpServletResponse.SC_BAD_REQUEST, Messages.getLabel("Error.PageIDFormat"));
			}
		}
		PPage page = instance.getPage(pageID);
		if (page == null) {
			throw new PalioException(HttpServletResponse.SC_NOT_FOUND,
					Messages.getLabel("Error.NoPage") + (pageID != null ? pageID : instance.getDefaultPageID()));
		}
		// the default page (no _PageID) is the entry point; every other address carries its checksum
		if (pageID != null && !page.noChecksum()) {
			String query = request.getQueryString();
			Utils.HTTPverifyCheckSum(instance, query != null ? query : "");
		}

		String clientIP = request.getRemoteAddr();
		Map<String, String> headers = null;
		if (instance.getRequestHeaders() != null) {
			headers = new HashMap<String, String>();
			for (String name : instance.getRequestHeaders().keySet()) {
				headers.put(name, request.getHeader(name));
			}
		}

		String host = request.getHeader("host");
		Current current = new Current(instance, ErrorFormatter.HTML_STYLE, Instance.HTML, page, request, response, request.getParameterMap(),
				getSession(instance, request, clientIP), clientIP, headers,
				request.getScheme(), host != null ? host : request.getServerName(), request.getRequestURI(), request.getQueryString());

		// addresses of Page.login / Page.logout: _LoginID (with the form's _UserName, _Password) or _LogoutID,
		// then optionally _LoginExec / _LogoutExec (object code) and _LoginURL / _LogoutURL (redirect)
		String action = null;
		if (current.getGlobalParam("_LoginID") != null) {
			Object userName = current.getGlobalParam("_UserName");
			if (userName != null) {
				Object password = current.getGlobalParam("_Password");
				try {
					PSession session = instance.login(userName.toString(), password != null ? password.toString() : "",
							clientIP, headers, current.getSession());
					current.setSession(session);
					instance.addCookieSession(response, session);
					action = "_Login";
				} catch (PalioException e) {
					// left to the page (error module)
					current.setLastException(e);
					if (instance.logBadPasswords()) {
						Logger.warn(instance, "Login failed: " + userName + ", IP: " + clientIP + " - " + e.getMessage());
					}
				}
			}
		} else if (current.getGlobalParam("_LogoutID") != null) {
			PSession session = current.getSession();
			if (session != null) {
				session.logout();
				instance.removeCookieSession(response, request, session.getID());
				current.clearSession(session);
			}
			action = "_Logout";
		}

		if (page.isProtected() && !page.canAccess(current.getSession())) {
			throw new PalioException(HttpServletResponse.SC_FORBIDDEN, Messages.getLabel("Error.NoPermissions") + page.getID());
		}
		if (page.reqUniqueID()) {
			String uniqueID = ValidParameterReader.getParameter(request, UNIQUE_ID_PARAM);
			boolean valid;
			try {
				valid = uniqueID != null && instance.checkUniqueID(Long.valueOf(uniqueID));
			} catch (NumberFormatException e) {
				valid = false;
			}
			if (!valid) {
				throw new PalioException(HttpServletResponse.SC_BAD_REQUEST, Messages.getLabel("Error.WrongUniqueID") + page.getID());
			}
		}

		String mimeType = page.getMimeType();
		if (mimeType == null) {
			mimeType = "text/html";
		}
		if (page.isNotBinary()) {
			response.setContentType(mimeType + "; charset=" + PalioConfig.getCharset());
			current.setWriter(response.getWriter());
		} else {
			response.setContentType(mimeType);
			current.setOutputStream(response.getOutputStream());
		}

		try {
			if (action != null) {
				Object exec = current.getGlobalParam(action + "Exec");
				if (exec != null) {
					instance.getObject(instance.getElementByCodeCache().getObject(exec.toString())).execute(null);
				}
				Object url = current.getGlobalParam(action + "URL");
				if (url != null) {
					Page.redirectObject(url.toString());
					return;
				}
			}
			// a static page is answered from its cached body, so its ETag can save the transfer
			if (page.isNotBinary() && page.isStatic()) {
				response.setHeader("ETag", page.getETag());
				if (HttpUtils.matches(request.getHeader("If-None-Match"), page.getETag())) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
			}
			page.writeHeader();
			page.writeBody();
		} catch (Throwable t) {
			// logged with the page and object; written into the page as the other page errors
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			current.setLastException(t);
			current.writeError(Messages.getLabel("Error.MethodException"), null, null, null, t, true);
		}
		if (current.getWriter() != null) {
			current.getWriter().flush();
		} else {
			current.getOutputStream().flush();
		}
	}

	/** The session of the request: _SessionID/_SessionKey, completed from the instance's session cookies. */
	private static PSession getSession(Instance instance, HttpServletRequest request, String clientIP) {
		String sessionID = ValidParameterReader.getParameter(request, "_SessionID");
		String sessionKey = ValidParameterReader.getParameter(request, "_SessionKey");
		if (instance.isSessionCookies()) {
			if (instance.isSessionUrl()) {
				// the ID travels in the URL, the key in the cookie named after the ID
				if (sessionID != null && sessionKey == null) {
					sessionKey = getCookie(request, instance.getCookieSession(sessionID));
				}
			} else if (sessionID == null) {
				sessionID = getCookie(request, instance.getCookieSessionID());
				sessionKey = getCookie(request, instance.getCookieSessionKey());
			}
		}
		if (sessionID == null || sessionKey == null) {
			return null;
		}
		try {
			return instance.getSession(Long.valueOf(sessionID), sessionKey, clientIP);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String getCookie(HttpServletRequest request, String name) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	// ------------------------------------------------- used by all servlets --

	/** @return true when the instance exists, is running and serves the website of the request */
	public static boolean instanceEnabled(Instance instance, HttpServletRequest request) {
		return instance != null && instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING)
				&& instance.isEnabled(request.getServerName());
	}

	public static void mainErrorFormatNotFound(HttpServletResponse response, String message) {
		mainErrorFormat(response, Messages.getLabel("Error.Name"), message, HttpServletResponse.SC_NOT_FOUND, null);
	}

	/**
	 * Writes an error page: the status from code (500 unless it is an HTTP error code), the title, the message
	 * and the stack trace of exception, when given. A committed response gets the error appended.
	 */
	public static void mainErrorFormat(HttpServletResponse response, String title, String message, int code, Throwable exception) {
		try {
			if (!response.isCommitted()) {
				response.resetBuffer();
				response.setStatus(code >= 400 && code < 600 ? code : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.setContentType("text/html; charset=" + PalioConfig.getCharset());
			}
			// not flushed: until the response is committed a later error page replaces this one
			PrintWriter out;
			boolean ownWriter = false;
			try {
				out = response.getWriter();
			} catch (IllegalStateException e) {
				// the output stream is in use already
				out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), PalioConfig.getCharset()));
				ownWriter = true;
			}
			out.print("<html><head><META NAME=\"ROBOTS\" CONTENT=\"NOINDEX,NOFOLLOW\"><title>");
			out.print(Text.toHTML(title));
			out.print("</title></head><body>");
			ErrorFormatter.HTML_STYLE.writeError(out, Text.toHTML(message), exception);
			out.print("</body></html>");
			if (ownWriter) {
				out.flush();
			}
		} catch (IOException e) {
			// the client is gone
		}
	}
}
