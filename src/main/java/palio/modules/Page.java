package palio.modules;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.modules.core.Module;
import palio.pelements.PPage;
import palio.pelements.PSession;

/**
 * Addresses of pages, media, resources and buffered images, redirects, login and logout
 * addresses, cookies and the unique request ID of pages that require one.
 * <p>
 * Page addresses have the form
 * <code>[protocol://host]/context/html.run?_Instance=..&amp;_PageID=..[&amp;_SessionID=..[&amp;_SessionKey=..]][&amp;_RowID=..][&amp;_UniqueID=..][&amp;params]&amp;_CheckSum=..</code>.
 * The session goes into the address when the instance keeps it in URLs (the key only when it is not in a cookie).
 * The host part is written when the instance configures a host or protocol (<code>&lt;URL runSecure runHost
 * mediaSecure mediaHost&gt;</code>: secure &gt; 0 - https, &lt; 0 - http, 0 - protocol of the request).
 */
public class Page extends Module {

	private static final String VERSION = "1.0.0";

	private static final String AMP = "&amp;";

	/** Request parameter with the unique request ID for pages that require it. */
	private static final String UNIQUE_ID_PARAM = "_UniqueID";

	/** Module data key: result of {@link #checkUniqueID()} in this request. */
	private static final String UNIQUE_ID_CHECKED = "page.UniqueIDChecked";

	static {
		ModuleManager.registerModule("page", Page.class, 2);
	}

	public Page(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	// PAGE ADDRESSES -------------------------------------------------------------------------------

	public static String pageURL(String protocol, Object pageID, Object rowID, String additionalParams) {
		return buildPageURL(protocol, pageID, rowID, additionalParams, true, false);
	}

	public static String pageURL(String protocol, Object pageID, String additionalParams) {
		return buildPageURL(protocol, pageID, null, additionalParams, true, false);
	}

	public static String pageURL(String protocol, Object pageID, Object rowID) {
		return buildPageURL(protocol, pageID, rowID, null, true, false);
	}

	public static String pageURL(String protocol, Object pageID) {
		return buildPageURL(protocol, pageID, null, null, true, false);
	}

	public static String pageURL(Object pageID, Object rowID, String additionalParams) {
		return buildPageURL(null, pageID, rowID, additionalParams, true, false);
	}

	public static String pageURL(Object pageID, String additionalParams) {
		return buildPageURL(null, pageID, null, additionalParams, true, false);
	}

	public static String pageURL(Object pageID, Object rowID) {
		return buildPageURL(null, pageID, rowID, null, true, false);
	}

	public static String pageURL(Object pageID) {
		return buildPageURL(null, pageID, null, null, true, false);
	}

	/**
	 * Returns the full (with protocol and host) address of a page, without the session of the current user,
	 * e.g. for links sent by e-mail.
	 * @param code page code (or ID)
	 * @param params additional parameters (<code>name=value&amp;...</code>)
	 */
	public static String url(String code, String params) throws PalioException {
		return buildPageURL(null, code, null, params, false, true);
	}

	/**
	 * Returns the address that logs in the user with the <code>_UserName</code> and <code>_Password</code>
	 * sent with it (form action) and shows the page.
	 */
	public static String login(Object page) throws PalioException {
		return login(page, null, null);
	}

	/**
	 * @param URL address to go to after a successful login
	 */
	public static String login(Object page, Object URL) throws PalioException {
		return login(page, URL, null);
	}

	/**
	 * Returns the address that logs in the user with the <code>_UserName</code> and <code>_Password</code>
	 * sent with it (form action) and shows the page (<code>_LoginID</code>).
	 * @param page page shown after the login (ID or code)
	 * @param URL address to go to after a successful login, or <code>null</code>
	 * @param execute code of the object executed after a successful login, or <code>null</code>
	 */
	public static String login(Object page, Object URL, String execute) throws PalioException {
		return actionURL("_Login", page, URL, execute);
	}

	public static String logout() {
		return actionURL("_Logout", Instance.getCurrent().getPageID(), null, null);
	}

	public static String logout(Object page) throws PalioException {
		return logout(page, null, null);
	}

	public static String logout(Object page, Object URL) throws PalioException {
		return logout(page, URL, null);
	}

	/**
	 * Returns the address that logs out the current session and shows the page (<code>_LogoutID</code>).
	 * @param page page shown after the logout (ID or code)
	 * @param URL address to go to after the logout, or <code>null</code>
	 * @param execute code of the object executed after the logout, or <code>null</code>
	 */
	public static String logout(Object page, Object URL, String execute) throws PalioException {
		return actionURL("_Logout", page, URL, execute);
	}

	private static String actionURL(String action, Object page, Object URL, String execute) {
		final Long pageID = toPageID(page);
		StringBuilder params = new StringBuilder(128);
		params.append(action).append("ID=").append(pageID != null ? pageID : Instance.getCurrent().getInstance().getDefaultPageID());
		if (URL != null) {
			params.append('&').append(action).append("URL=").append(Utils.urlEncode(URL.toString()));
		}
		if (execute != null) {
			params.append('&').append(action).append("Exec=").append(Utils.urlEncode(execute));
		}
		return buildPageURL(null, pageID, null, params.toString(), true, false);
	}

	// MEDIA AND RESOURCES --------------------------------------------------------------------------

	/**
	 * Returns the address of a Palio media (P_MEDIA).
	 * @param mediaID media ID or code
	 */
	public static String mediaURL(Object mediaID) throws PalioException {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		Long id;
		if (mediaID == null || mediaID instanceof Long) {
			id = (Long) mediaID;
		} else if (mediaID instanceof Number) {
			id = Long.valueOf(((Number) mediaID).longValue());
		} else {
			String value = mediaID.toString().trim();
			try {
				id = Long.valueOf(value);
			} catch (NumberFormatException ex) {
				id = instance.getElementByCodeCache().getMedia(value);
			}
		}
		StringBuilder buf = new StringBuilder(256);
		_hostURL(buf, current, instance.mediaSecure(), instance.mediaHost(), null);
		buf.append("html.media?");
		int offset = buf.length();
		buf.append("_Instance=").append(instance.getName());
		buf.append(AMP).append("_Option=Palio");
		buf.append(AMP).append("_ID=").append(id);
		return encodeURL(current, Utils.HTTPaddCheckSum(instance.getSID(), buf, offset));
	}

	/**
	 * Returns the address of a file kept in any table (columns may be <code>null</code>).
	 * @param id row ID: numeric (<code>_Option=Other</code>) or text (<code>_Option=OtherString</code>)
	 */
	public static String mediaURL(String connector, String tableName, String colID, String colFileName, String colMimeType,
			String colLastUpdated, String colSize, String colContent, Object id) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(512);
		_hostURL(buf, current, instance.mediaSecure(), instance.mediaHost(), null);
		buf.append("html.media?");
		int offset = buf.length();
		buf.append("_Instance=").append(instance.getName());
		buf.append(AMP).append("_Option=").append(id instanceof Number ? "Other" : "OtherString");
		appendParam(buf, "_Connector", connector);
		appendParam(buf, "_tableName", tableName);
		appendParam(buf, "_colID", colID);
		appendParam(buf, "_colFileName", colFileName);
		appendParam(buf, "_colMimeType", colMimeType);
		appendParam(buf, "_colLastUpdated", colLastUpdated);
		appendParam(buf, "_colSize", colSize);
		appendParam(buf, "_colContent", colContent);
		appendParam(buf, "_ID", id);
		return encodeURL(current, Utils.HTTPaddCheckSum(instance.getSID(), buf, offset));
	}

	/**
	 * Returns the address of a media of a kind that <code>html.media</code> knows (<code>_Option</code>, e.g. NewserImage).
	 * @param asAttachment <code>null</code> - as the media says
	 */
	public static String _mediaURL(String connector, String option, Object id, Boolean asAttachment) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(256);
		_hostURL(buf, current, instance.mediaSecure(), instance.mediaHost(), null);
		buf.append("html.media?");
		int offset = buf.length();
		buf.append("_Instance=").append(instance.getName());
		appendParam(buf, "_Option", option);
		appendParam(buf, "_Connector", connector);
		appendParam(buf, "_ID", id);
		appendParam(buf, "_AsAttachment", asAttachment);
		return encodeURL(current, Utils.HTTPaddCheckSum(instance.getSID(), buf, offset));
	}

	/**
	 * Returns the address of a JavaScript file from the server resources (<code>js/</code>).
	 */
	public static String jsURL(Object scriptFileName) {
		return resourceURL("js/" + scriptFileName, "text/javascript");
	}

	/**
	 * Returns the address of a file from the server resources (<code>html.resource</code>).
	 * @param fileName path relative to the resources, e.g. <code>css/calendar2/calendar.css</code>
	 * @param mimeType MIME type sent with the file, or <code>null</code>
	 */
	public static String resourceURL(String fileName, String mimeType) {
		Current current = Instance.getCurrent();
		StringBuilder buf = new StringBuilder(256);
		_hostURL(buf, current, 0, null, null);
		buf.append("html.resource?");
		buf.append("_Instance=").append(current.getInstance().getName());
		appendParam(buf, "_fileName", fileName);
		appendParam(buf, "_mimeType", mimeType);
		return encodeURL(current, buf.toString());
	}

	/**
	 * Returns the address of a resource kept in the instance buffer (PBuffer).
	 */
	public static String bufURL(String rowID) {
		return bufURL(rowID, false);
	}

	/**
	 * @param absolute if the address should contain the protocol and host
	 */
	public static String bufURL(String rowID, boolean absolute) {
		Current current = Instance.getCurrent();
		StringBuilder buf = new StringBuilder(256);
		_hostURL(buf, current, 0, absolute ? current.getQueryHost() : null, null);
		buf.append("html.imgbuff?");
		buf.append("_Instance=").append(current.getInstance().getName());
		appendParam(buf, "_RowID", rowID);
		return encodeURL(current, buf.toString());
	}

	/**
	 * Writes the beginning of an address, up to the servlet name: <code>[protocol://host]/context/</code>.
	 * The protocol and host are written when any of <code>secure</code>, <code>host</code>, <code>protocol</code>
	 * is given; otherwise the address is relative to the server.
	 * @param secure &gt; 0 - https, &lt; 0 - http, 0 - the protocol of the request
	 * @param host host (with port) or <code>null</code> - the host of the request
	 * @param protocol protocol overriding <code>secure</code>, or <code>null</code>
	 */
	public static void _hostURL(StringBuilder buf, Current current, int secure, String host, String protocol) {
		if (protocol == null && secure != 0) {
			protocol = secure > 0 ? "https" : "http";
		}
		if (protocol != null || host != null) {
			if (protocol == null) {
				protocol = current != null && current.getQueryProtocol() != null ? current.getQueryProtocol() : "http";
			}
			if (host == null && current != null) {
				host = current.getQueryHost();
			}
			if (host != null) {
				buf.append(protocol).append("://").append(host);
			}
		}
		Instance instance = current != null ? current.getInstance() : null;
		String context = PalioServer.getContextPath();
		if ((instance == null || instance.includeUrlContext()) && context != null && context.length() > 1) {
			buf.append(context);
		}
		buf.append('/');
	}

	// REDIRECTS ------------------------------------------------------------------------------------

	public static void redirectObject(String URL) throws PalioException {
		redirectObject(URL, null, null);
	}

	/**
	 * Redirects the browser to the address. The code, if given, is executed before.
	 * With <code>&lt;URL redirectHTML="true"&gt;</code> (or when the response is already sent) an HTML page
	 * that moves to the address is written instead of the HTTP redirect.
	 * @param title title of that HTML page
	 * @throws PalioException there is no HTTP response
	 */
	public static void redirectObject(String URL, String title, PalioCode code) throws PalioException {
		Current current = Instance.getCurrent();
		HttpServletResponse response = current.getResponse();
		if (response == null) {
			throw new PalioException("HTTP request processor not set");
		}
		if (code != null) {
			Palio.execute(code);
		}
		if ((current.getInstance().isRedirectHTML() || response.isCommitted()) && current.getWriter() != null) {
			String url = Text.toHTML(URL);
			PrintWriter out = current.getWriter();
			out.write("<html><head>");
			if (title != null) {
				out.write("<title>");
				out.write(Text.toHTML(title));
				out.write("</title>");
			}
			out.write("<meta http-equiv=\"refresh\" content=\"0; url=");
			out.write(url);
			out.write("\"></head><body><a href=\"");
			out.write(url);
			out.write("\">");
			out.write(Text.toHTML(title != null ? title : URL));
			out.write("</a></body></html>");
			out.flush();
		} else {
			try {
				response.sendRedirect(URL.replace(AMP, "&"));
			} catch (IOException ex) {
				throw new PalioException(ex);
			}
		}
	}

	// COOKIES AND REQUEST ID -----------------------------------------------------------------------

	/**
	 * Returns the value of a cookie sent with the request, or <code>null</code>.
	 */
	public static String getCookie(String name) {
		Current current = Instance.getCurrent();
		HttpServletRequest request = current != null ? current.getRequest() : null;
		Cookie[] cookies = request != null ? request.getCookies() : null;
		if (cookies != null && name != null) {
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Checks the unique request ID (<code>_UniqueID</code>) sent with the request: it is valid once,
	 * only if it was given out by this instance (in the address of a page that requires it).
	 * The result is kept for the rest of the request. On a page that requires the ID, html.run has checked
	 * (and used up) it before running the page.
	 */
	public Boolean checkUniqueID() {
		Current current = Instance.getCurrent();
		Boolean checked = (Boolean) current.getModuleData(UNIQUE_ID_CHECKED);
		if (checked != null) {
			return checked;
		}
		boolean valid = false;
		Object value = Palio.getParam(UNIQUE_ID_PARAM);
		if (value != null) {
			PPage page = current.getPage();
			if (page != null && page.reqUniqueID() && Instance.HTML.equals(current.getClientType())) {
				valid = true;
			} else {
				try {
					valid = instance.checkUniqueID(value instanceof Long ? (Long) value : Long.valueOf(value.toString().trim()));
				} catch (NumberFormatException ex) {
					valid = false;
				}
			}
		}
		checked = Boolean.valueOf(valid);
		current.setModuleData(UNIQUE_ID_CHECKED, checked);
		return checked;
	}

	// HELPERS --------------------------------------------------------------------------------------

	/**
	 * Builds the address of a page (see the class description).
	 * @param withSession if the session of the current user goes into the address
	 * @param absolute if the address contains the protocol and host
	 */
	private static String buildPageURL(String protocol, Object page, Object rowID, String params, boolean withSession, boolean absolute) {
		final Current current = Instance.getCurrent();
		final Instance instance = current.getInstance();
		final Long pageID = toPageID(page);

		StringBuilder buf = new StringBuilder(256);
		String host = instance.runHost();
		if (absolute && host == null) {
			host = current.getQueryHost();
		}
		_hostURL(buf, current, instance.runSecure(), host, protocol);
		buf.append("html.run?");
		final int offset = buf.length();
		buf.append("_Instance=").append(instance.getName());
		if (pageID != null) {
			buf.append(AMP).append("_PageID=").append(pageID);
		}
		if (withSession) {
			PSession session = current.getSession();
			if (session != null && instance.isSessionUrl()) {
				buf.append(AMP).append("_SessionID=").append(session.getID());
				if (!instance.isSessionCookies()) {
					appendParam(buf, "_SessionKey", session.getKey());
				}
			}
		}
		appendParam(buf, "_RowID", rowID);
		if (requiresUniqueID(instance, pageID)) {
			buf.append(AMP).append(UNIQUE_ID_PARAM).append('=').append(instance.getUniqueID());
		}

		// additional params (with '&' or "&amp;" between them) and an optional #anchor
		String anchor = null;
		if (params != null) {
			int hash = params.indexOf('#');
			if (hash >= 0) {
				anchor = params.substring(hash);
				params = params.substring(0, hash);
			}
			params = params.replace(AMP, "&");
			while (params.startsWith("&") || params.startsWith("?")) {
				params = params.substring(1);
			}
			if (params.length() > 0) {
				buf.append(AMP).append(params.replace("&", AMP));
			}
		}
		appendStickyParams(buf, current, instance, params);

		Utils.HTTPaddCheckSum(instance.getSID(), buf, offset);
		if (anchor != null) {
			buf.append(anchor);
		}
		return encodeURL(current, buf.toString());
	}

	/**
	 * Adds the sticky params of the instance (<code>&lt;URL stickyParams="a,b=default"&gt;</code>) with their
	 * current values (or defaults), unless the additional params already give them.
	 */
	private static void appendStickyParams(StringBuilder buf, Current current, Instance instance, String params) {
		LinkedList<String> sticky = instance.getStickyParams();
		if (sticky == null) {
			return;
		}
		Map<String, String> defaults = instance.getStickyParamDefaultValues();
		String given = params != null ? '&' + params : "";
		for (String name : sticky) {
			if (given.contains('&' + name + '=')) {
				continue;
			}
			Object value = current.getGlobalParam(name);
			if ((value == null || "".equals(value)) && defaults != null) {
				value = defaults.get(name);
			}
			appendParam(buf, name, value);
		}
	}

	private static boolean requiresUniqueID(Instance instance, Long pageID) {
		try {
			PPage page = instance.getPage(pageID);
			return page != null && page.reqUniqueID();
		} catch (PalioException ex) {
			return false;
		}
	}

	/**
	 * Page ID from an ID or a code; <code>null</code> for <code>null</code> (the default page).
	 */
	private static Long toPageID(Object page) {
		if (page == null || page instanceof Long) {
			return (Long) page;
		}
		if (page instanceof Number) {
			return Long.valueOf(((Number) page).longValue());
		}
		String value = page.toString().trim();
		if (value.length() == 0) {
			return null;
		}
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException ex) {
			try {
				Long id = Instance.getCurrent().getInstance().getElementByCodeCache().getPage(value);
				if (id == null) {
					throw new IllegalArgumentException("Unknown page: " + value);
				}
				return id;
			} catch (PalioException e) {
				throw new IllegalArgumentException("Unknown page: " + value, e);
			}
		}
	}

	private static void appendParam(StringBuilder buf, String name, Object value) {
		if (value != null) {
			buf.append(AMP).append(name).append('=').append(Utils.urlEncode(value.toString()));
		}
	}

	private static String encodeURL(Current current, String url) {
		HttpServletResponse response = current.getResponse();
		return response != null ? response.encodeURL(url) : url;
	}
}
