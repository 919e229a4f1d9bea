/*
 * Holds the state of one PALIO action: instance, session, client data, global parameters, HTTP
 * request and response, output writer and the stack of object execution contexts. The HTTP
 * constructor also registers itself through Instance.setCurrent, activates the session and parses
 * multipart uploads into the parameter map. Names starting with '@' are routed to the current
 * ObjectExecutionContext; all other names go to the global map, whose values are arrays.
 * addObjectExecutionContext and removeObjectExecutionContext are called in pairs around each
 * object run, and per-Current and per-instance listeners are notified. Errors are logged with
 * page, object and stack context, and are written to output when possible.
 */
package palio;

import groovy.xml.MarkupBuilder;

import html.ValidParameterReader;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import palio.compiler.ParamsContainer;
import palio.config.PalioConfig;
import palio.connectors.SQLTransaction;
import palio.modules.Util;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * This class groups information about single PALIO action.
 *
 */
public final class Current {
    private final Instance instance;
    private PSession session;
    /** client type: WEB_HTML, WEB_WML, WEB_PALIO, XML, SCHEDULER etc. */
    private String clientType;
    /**
     * Global parameters: each name maps to an array of values, so a single value is stored as a
     * one-element array and getGlobalParam returns element 0.
     */
    private HashMap<String, Object[]> paramsMap = new HashMap<String, Object[]>();
    /** client IP address */
    private String clientIP;
    /** headers */
    private Map<String, String> headers;
    private String queryProtocol;
    private String queryHost;
    private String queryURI;
    private String queryParams;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private OutputStream outputStream;
    private PrintWriter writer;
    private ErrorFormatter errorFormatter;
    private Date startTime;
    private LinkedList sqlDebug;
    /** last exception throwned or null */
    private Throwable lastException;
    /** really current page */
    private PPage page;
    /** really current object execution context */
    private ObjectExecutionContext object;
    /** stack of execution context values */
    private LinkedList<ObjectExecutionContext> stack = new LinkedList<ObjectExecutionContext>();
    /**
     * Per-action storage for modules, created on the first setModuleData and copied shallowly into
     * embedded Currents.
     */
    private HashMap<String, Object> moduleData = null;
    /**
     * Loop guard counted by counterCheck; the constructors that start a new action set it to 1,
     * while the copying constructor leaves it at 0.
     */
    private int iteratorCounter;
    /** list of object current listeners */
    private final CopyOnWriteArrayList<CurrentListener> listeners = new CopyOnWriteArrayList<CurrentListener>();
    /**
     * Listeners keyed by Instance and shared by every Current of that instance, notified after the
     * per-Current list.
     */
    private static final Map<Instance, CopyOnWriteArrayList<CurrentListener>> staticListenersMap = new HashMap<Instance, CopyOnWriteArrayList<CurrentListener>>();
    /**
     * Items parsed from a multipart request; stays null for any other request.
     */
    private List<FileItem> uploadFormItems = null;

    /** returns Map of all parameters */
    public Map<String, Object[]> getParams() {
        return paramsMap;
    }

    /** returns clone of Map of all parameters */
    public Map<String, Object[]> getParamsClone() {
        // HashMap.clone is shallow, so the value arrays are shared with the live map: replacing an
        // entry in the clone leaves this Current untouched, but changing an array element does
        // not.
        return (Map<String, Object[]>) paramsMap.clone();
    }

    /** Creates single String containing all parameters. Only for logging purpose. */
    public String getParamsAsString() {
        // Each entry is written as name=[{v1}{v2}] followed by a space, e.g. a with values x and y
        // gives "a=[{x}{y}] ".
        final StringBuilder builder = new StringBuilder(3500);
        for (Map.Entry<String, Object[]> entry : paramsMap.entrySet()) {
            builder.append(entry.getKey());
            builder.append('=');
            builder.append('[');
            for (Object obj : entry.getValue()) {
                builder.append('{');
                builder.append(obj);
                builder.append('}');
            }
            builder.append("] ");
        }
        // Output of up to 3500 characters is returned whole; longer output is cut to its first
        // 3499 characters.
        if (builder.length() <= 3500) {
            return builder.toString();
        } else {
            return builder.substring(0, 3499);
        }
    }

    private MarkupBuilder markupBuilder = null;

    // created lazily on the current writer
    public MarkupBuilder getMarkupBuilder() {
        // The builder is bound to whatever writer is set at the first call; a later setWriter does
        // not rebind it.
        if (markupBuilder == null) {
            markupBuilder = new MarkupBuilder(writer);
        }
        return markupBuilder;
    }

    /**
     * Creates new current for embedded execution using information from
     * current current. Copies all important fields from base current.
     *
     * @param original
     *        base current from which information will be passed
     * @param copyGlobalParams
     *        flag denoting to copy(true) or link(false) global parameters
     *        map from base current
     */
    public Current(Current original, boolean copyGlobalParams) {
        // Request, response, writer, output stream, error formatter and upload items are not
        // copied and stay null, so an embedded run needs setWriter before it produces output.
        this.startTime = new Date();
        this.instance = original.instance;
        this.session = original.session;
        this.clientType = original.clientType;
        if (copyGlobalParams) {
            // A copied map has its own keys but shares the value arrays with the original; a
            // linked map makes every parameter change visible to both Currents.
            paramsMap = (HashMap) original.paramsMap.clone();
        } else {
            paramsMap = original.paramsMap;
        }
        this.clientIP = original.clientIP;
        this.headers = original.headers;
        this.queryProtocol = original.queryProtocol;
        this.queryHost = original.queryHost;
        this.queryURI = original.queryURI;
        this.queryParams = original.queryParams;
        this.lastException = original.lastException;
        this.page = original.page;
        // original.object must be non-null here, so this constructor works only while the base
        // Current is executing an object; the embedded run gets its own context object.
        this.object = original.object.clone();
        // LinkedList.clone is shallow: pushes and pops in the embedded run leave the original list
        // alone, but the contexts in it are the same objects.
        this.stack = (LinkedList) original.stack.clone();
        if (original.moduleData != null) {
            this.moduleData = (HashMap) original.moduleData.clone();
        }
    }

    /**
     * Constructor for non HTTP clients. Almost all empty fields.
     *
     * @param instance
     *        PALIO instance for current action
     */
    public Current(Instance instance) {
        // Non-HTTP clients default to the client type "scheduler".
        this(instance, "scheduler");
    }

    public Current(Instance instance, String clientType) {
        this.startTime = new Date();
        this.instance = instance;
        this.iteratorCounter = 1;
        this.clientType = clientType;
    }

    public Current(Instance instance, String clientType, String clientIP) {
        this(instance, clientType);
        this.clientIP = clientIP;
    }

    /** Incomplete constructor, sets only the instance and the error formatter. */
    public Current(Instance instance, ErrorFormatter formatter) {
        this.startTime = new Date();
        this.instance = instance;
        this.errorFormatter = formatter;
        this.iteratorCounter = 1;
    }

    /**
     * Constructor for HTTP clients.
     *
     * @param instance
     *        PALIO instance
     * @param clientType
     *        one of the types: WEB_HTML, WEB_WML, WEB_PALIO, XML, etc
     * @param page
     *        PALIO page for current action
     * @param request
     *        HTTP request
     * @param response
     *        HTTP response
     * @param params
     *        optional PALIO parameters
     * @param session
     *        PALIO session or null for new session
     */
    public Current(Instance instance, ErrorFormatter errorFormatter,
            String clientType, PPage page, HttpServletRequest request,
            HttpServletResponse response, Map params, PSession session,
            String clientIP, Map<String, String> headers,
            String queryProtocol, String queryHost, String queryURI, String queryParams)
            throws PalioException {
        this.startTime = new Date();
        this.instance = instance;
        this.session = session;
        this.clientType = clientType;
        this.page = page;
        this.clientIP = clientIP;
        this.headers = headers;
        this.request = request;
        this.response = response;
        // Incoming names are normalized through ValidParameterReader.getParameterName before
        // storing; each value must already be an Object[], or the cast throws ClassCastException.
        for (final Iterator iter = params.entrySet().iterator(); iter.hasNext(); ) {
            final Map.Entry entry = (Map.Entry)iter.next();
            paramsMap.put(
                    ValidParameterReader.getParameterName((String) entry.getKey()),
                    (Object[])entry.getValue());
        }
        this.queryProtocol = queryProtocol;
        this.queryHost = queryHost;
        this.queryURI = queryURI;
        this.queryParams = queryParams;
        this.errorFormatter = errorFormatter;
        this.iteratorCounter = 1;
        // page must be non-null, since its ID is published as the global parameter _PageID.
        setGlobalParam("_PageID", page.getID());
        // Registered before upload parsing, so code that calls Instance.getCurrent, such as
        // getErrorMessage, finds this action.
        Instance.setCurrent(this);
        if (session != null) {
            session.activate(); // session is used for this Current
        }
        // request must be non-null here; multipart bodies are parsed after the plain parameters,
        // so an upload text field whose name already holds values has its value appended.
        if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))) {
            parseUploadForm();
        }
    }

    public ErrorFormatter getErrorFormatter() {
        return errorFormatter;
    }

    public void setErrorFormatter(ErrorFormatter errorFormatter) {
        this.errorFormatter = errorFormatter;
    }

    public List<FileItem> getUploadFormItems() {
        return uploadFormItems;
    }

    /** helper method if multipart form loaded */
    private void parseUploadForm() throws PalioException {
        try {
            DiskFileItemFactory itemFactory = new DiskFileItemFactory();
            // minimum file size to be written to disk; smaller files are in memory
            int maxFileSizeInMemory = 65536;  // 64KB
            // Items up to this size stay in memory; larger ones are written to temporary files by
            // DiskFileItemFactory.
            itemFactory.setSizeThreshold(maxFileSizeInMemory);

            ServletFileUpload upload = new ServletFileUpload(itemFactory);

            // parseRequest reads the request body stream, so a request can be parsed this way only
            // once.
            uploadFormItems = upload.parseRequest(request);
            for (Object o: uploadFormItems) {
                final FileItem item = (FileItem) o;
                if (item.isFormField()) {
                    try {
                        // Repeated text fields accumulate: two fields named a with values x and y
                        // end as {"x","y"}. The lookup uses the raw field name, while the store
                        // uses the normalized one.
                        Object[] param = paramsMap.get(item.getFieldName());
                        if (param == null) {
                            paramsMap.put(
                                    ValidParameterReader.getParameterName(item.getFieldName()),
                                    new Object[] {item.getString(PalioConfig.getCharset())});
                        } else {
                            paramsMap.put(
                                            ValidParameterReader.getParameterName(item.getFieldName()),
                                            expandArray(param, item.getString(PalioConfig.getCharset())));
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw PalioException.putException(e);
                    }
                }  else {
                    // A file field is stored as {content bytes, file name with its path removed,
                    // size as Long, content type}; a second file with the same field name replaces
                    // the first.
                    paramsMap.put(
                        ValidParameterReader.getParameterName(item.getFieldName()),
                                    new Object[] {item.get(),
                                        Util.removePath(ValidParameterReader.getParameterName(item.getName())),
                                        item.getSize(),
                                        item.getContentType()});
                }
            }

        } catch (FileUploadException e) {
            throw PalioException.putException(e);
        }
    }

    /**
     * Returns a new array one slot longer, with newValue last, and leaves the input unchanged;
     * e.g. {a,b} plus c gives {a,b,c}.
     */
    private static Object[] expandArray(Object[] array, Object newValue) {
        final int length = array.length;
        Object[] expanded = new Object[length + 1];
        System.arraycopy(array, 0, expanded, 0, length);
        expanded[length] = newValue;
        return expanded;
    }

    /**
     * Returns PALIO instance
     *
     * @return PALIO instance
     */
    public Instance getInstance() {
        return instance;
    }

    /**
     * Returns PrintWriter for current query.
     *
     * @return PrintWriter
     */
    public PrintWriter getWriter() {
        return writer;
    }

    /**
     * Set PrintWriter for current query.
     *
     * @param writer
     *        PrintWriter
     */
    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Returns HTTP request or null if non HTTP client
     *
     * @return HTTP request or null
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Returns HTTP response or null if non HTTP client
     *
     * @return HTTP response or null
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Returns query start date
     *
     * @return date object
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Sets SQL statements list.
     *
     * @param sqlDebug
     *        SQL statements list
     */
    public void setSqlDebug(LinkedList sqlDebug) {
        this.sqlDebug = sqlDebug;
    }

    /**
     * Gets SQL statements list.
     *
     * @return SQL statements list
     */
    public LinkedList getSqlDebug() {
        return sqlDebug;
    }

    public Object getLocalParam(String name) throws RuntimeException {
        if (object == null) {
            throw new RuntimeException("No object execution context");
        }
        if (name == null) {
            return null;
        }
        if (name.charAt(0) != '@') {
            // a name without '@' is accepted with a warning
            Logger.warn(getErrorMessage("No '@' in method getLocalParam(" + name + ')', null, null, null));
            name = '@' + name;
        }
        return object.getLocal(name);
    }

    /**
     * Same rules as getLocalParam, except that a null name throws instead of returning null.
     */
    public void setLocalParam(String name, Object value) throws RuntimeException {
        if (object == null) {
            throw new RuntimeException("No object execution context");
        }
        if (name.charAt(0) != '@') {
            Logger.warn(getErrorMessage("No '@' in method setLocalParam(", name, ") in ", object.getObject().toString()), null);
            name = '@' + name;
        }
        object.setLocal(name, value);
    }

    /**
     * Reads use the name unchanged, while the setters store under
     * ValidParameterReader.getParameterName(name). Only the first value of a multi-valued
     * parameter is returned, and null when the name is absent.
     */
    public Object getGlobalParam(String name) {
        final Object[] param = paramsMap.get(name);
        return (param != null) ? param[0] : null;
    }

    public Object[] getGlobalParamTable(String name) {
        return paramsMap.get(name);
    }

    /**
     * Wraps the single value as a one-element array, replacing all earlier values.
     */
    public void setGlobalParam(String name, Object value) {
        paramsMap.put(ValidParameterReader.getParameterName(name), new Object[] {value});
    }

    public void setGlobalParam(String name, Object[] value) {
        paramsMap.put(ValidParameterReader.getParameterName(name), value);
    }

    public void clearGlobalParams() {
        paramsMap.clear();
    }

    /**
     * The first character picks the store: '@' names go to the current object context, and all
     * others to the global map, where the first value is returned.
     */
    public Object getUniversalParam(String name) {
        if (name == null) {
            return null;
        }
        if (name.charAt(0) == '@') {
            return getLocalParam(name);
        } else {
            return getGlobalParam(name);
        }
    }

    // returns null when no such global parameter
    public Object[] getUniversalParamTable(String name) {
        if (name == null) {
            return null;
        }
        if (name.charAt(0) == '@') {
            final Object value = getLocalParam(name);
            // A local value is returned as a table only if it is itself an array; anything else,
            // including null, throws.
            if (value instanceof Object[]) {
                return (Object[]) value;
            } else {
                throw new RuntimeException("Local variable is not a vector: " + name);
            }
        } else {
            return getGlobalParamTable(name);
        }
    }

    public void setUniversalParam(String name, Object value) {
        if (name.charAt(0) == '@') {
            setLocalParam(name, value);
        } else {
            setGlobalParam(name, value);
        }
    }

    /**
     * With an Object[] argument a global parameter keeps every element as a separate value, while
     * a local parameter stores the array itself as one value.
     */
    public void setUniversalParam(String name, Object[] value) {
        if (name.charAt(0) == '@') {
            setLocalParam(name, value);
        } else {
            setGlobalParam(name, value);
        }
    }

    /**
     * Method for method and module callers, when first parameter can be Object or Object[] depending whether it is local or global parameter. If global
     * parameter with more than one value, then it is array.
     *
     * @param name
     *        name
     * @param value
     *        Object or Object[]
     */
    public void setDynamicParam(String name, Object value) {
        // Unlike setUniversalParam(String, Object), this checks the runtime type, so an array
        // passed as Object becomes a multi-valued global parameter instead of being wrapped as a
        // single element.
        if (name.charAt(0) == '@') {
            setLocalParam(name, value);
        } else {
            if (value instanceof Object[]) {
                setGlobalParam(name, (Object[]) value);
            } else {
                setGlobalParam(name, value);
            }
        }
    }

    /**
     * Method for method and module callers, when first parameter can be Object or Object[] depending whether it is local or global parameter. If global
     * parameter with more than one value, then it is array.
     *
     * @param name
     *        name
     * @return local param (Object) or global param (Object[])
     */
    public Object getDynamicParam(String name) {
        if (name == null) {
            return null;
        }
        if (name.charAt(0) == '@') {
            return getLocalParam(name);
        } else {
            return getGlobalParamTable(name);
        }
    }

    /** @deprecated not synchronized get global parameter */
    @Deprecated
    public Object[] getParam(String name) {
        return getGlobalParamTable(name);
    }

    /** @deprecated not synchronized set global parameter */
    @Deprecated
    public void setParam(String name, Object[] par) {
        paramsMap.put(ValidParameterReader.getParameterName(name), par);
    }

    /** @deprecated not synchronized set global parameter */
    @Deprecated
    public void setParam(String name, Object par) {
        paramsMap.put(ValidParameterReader.getParameterName(name), new Object[] {par});
    }

    /**
     * With a user, user.login receives the existing session and its result replaces it. Without a
     * user, an existing session is kept and null is returned; otherwise an anonymous session is
     * created. The cookie is set only when there is an HTTP response.
     */
    public Long createSession(PUser user) throws PalioException {
        if (user != null) {
            this.session = user.login(clientIP, null, headers, this.session);
        } else { // no user
            if (this.session != null) {
                return null;
            }
            this.session = new PSession(instance, null, clientIP, null, headers);
        }
        if (response != null) {
            instance.addCookieSession(response, session);
        }
        return this.session.getID();
    }

    /**
     * Set the administrative session instead of current user
     *
     * @param user
     *        administrator user
     * @return the session ID
     * @throws PalioException
     */

    public Long createSessionAdmin(PUser user) throws PalioException {
        // Always replaces the session, even when one exists, and then sets the session cookie on
        // the response.
        this.session = new PSession(instance, user, clientIP, null, headers);
        instance.addCookieSession(response, session);
        return this.session.getID();
    }

    /**
     * Drops this Current's session only when the given session has the same ID; a null argument is
     * ignored.
     */
    public void clearSession(PSession session) {
        if (session != null) {
            if (this.session != null) {
                if (this.session.getID().equals(session.getID())) {
                    this.session = null;
                }
            } else {
                this.session = null;
            }
        }
    }

    public PSession getSession() {
        return session;
    }

    public Object getSessionParam(String name) {
        if (session != null) {
            return session.getParam(name);
        }
        return null;
    }

    public void setSessionParam(String name, Object value) throws PalioException {
        // A missing session is first created as an anonymous one, which also sets the session
        // cookie on HTTP requests.
        if (session == null) {
            this.createSession(null);
        }
        session.setParam(name, value);
    }

    public void setSession(PSession session) {
        this.session = session;
    }

    public Throwable getLastException() {
        return lastException;
    }

    public void setLastException(Throwable throwable) {
        this.lastException = throwable;
    }

    public void writeError(String labelMessage, Object labelExtension) {
        writeError(labelMessage, labelExtension, null, null, null, false);
    }

    public void writeError(String labelMessage, Object labelExtension, String message, Object extension) {
        writeError(labelMessage, labelExtension, message, extension, null, false);
    }

    /**
     * Builds one line, "Instance name | SessionID: id | Page: id (code) | Object: id (code) Line:
     * l, Col: c | Stack ->id[l,c]... | label+extension | message+extension". Parts whose source is
     * null are left out, and the message extension appears only when a message is given.
     */
    private String getErrorMessage(String labelMessage, Object labelExtension, String message, Object extension) {
        Long sessionID = null;
        String labelExtensionString = null;
        String extensionString = null;
        // The capacity starts at 512 for the fixed labels and adds the lengths of the variable
        // strings; a result longer than that, e.g. from a deep stack, is reported as fatal but
        // still returned.
        int stringCount = 512; // reserve for " Instance | SessionID: xx | Page: xx | Object: xx [line,col] Stack xx xx xx"
        // The session ID comes from the Current registered in Instance, not from this.session.
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            sessionID = session.getID();
        }
        if (page != null) {
            String code = page.getCode();
            if (code != null) {
                stringCount += code.length();
            }
        }
        if (object != null) {
            String code = object.getCode();
            if (code != null) {
                stringCount += code.length();
            }
        }
        stringCount += this.instance.getName().length();
        if (labelMessage != null) {
            stringCount += labelMessage.length();
        }
        if (labelExtension != null) {
            labelExtensionString = labelExtension.toString();
            stringCount += labelExtensionString.length(); // instead of length of Object is probably better length of String
        }
        if (message != null) {
            stringCount += message.length();
            if (extension != null) {
                extensionString = extension.toString();
                stringCount += extensionString.length(); // instead of length of Object is probably better length of String
            }
        }
        StringBuilder buf = new StringBuilder(stringCount);
        buf.append("Instance ").append(this.instance.getName()).append(" | ");
        if (sessionID != null) {
            buf.append("SessionID: ").append(sessionID).append(" | ");
        }
        if (page != null) {
            buf.append("Page: ").append(page.getID()).append(" (").append(page.getCode()).append(") | ");
        }
        if (object != null) {
            buf.append("Object: ").append(object.getID()).append(" (").append(object.getCode()).append(')');
            ParamsContainer actual = object.getActual();
            if (actual != null) {
                buf.append(" Line: ").append(actual.getLine()).append(", Col: ").append(actual.getColumn());
            }
            buf.append(" | Stack ");
            for (ObjectExecutionContext curr: stack) {
                buf.append("->").append(curr.getID());
                actual = curr.getActual();
                if (actual != null) {
                    buf.append('[').append(actual.getLine()).append(',').append(actual.getColumn()).append(']');
                }
            }
        }
        buf.append(" | ").append(labelMessage);
        if (labelExtension != null) {
            buf.append(labelExtensionString);
        }
        if (message != null) {
            buf.append(" | ").append(message);
            if (extension != null) {
                buf.append(extensionString);
            }
        }
        if (buf.length() > stringCount) {
            Logger.fatal(instance, "Current log count: " + buf.length() + ", reserved: " + stringCount);
        }
        return buf.toString();
    }

    /**
     * A PalioException may name its own logger; any other throwable, or null, goes to
     * "evvotix.error".
     */
    private static String getLogger(Throwable ex) {
        if (ex instanceof PalioException) {
            String logger = ((PalioException)ex).getLogger();
            if (logger != null) {
                return logger;
            }
        }
        return "evvotix.error"; // default value
    }

    /**
     * exceptionOnly chooses what the formatter receives: the throwable itself when true, and its
     * text when false.
     */
    public void writeError(String labelMessage, Object labelExtension, String message, Object extension, Throwable ex, boolean exceptionOnly) {
        writeError(labelMessage, labelExtension, message, extension, ex, getLogger(ex), exceptionOnly);
    }

    public void writeError(
            final String labelMessage,
            final Object labelExtension,
            final String message,
            final Object extension,
            final Throwable ex,
            final String logger,
            final boolean exceptionOnly) {
        final String result = getErrorMessage(labelMessage, labelExtension, message, extension);
        String error = null;

        if (ex != null) {
            // For an SQLException the vendor code prefixes the text, e.g. code 17 gives "17 : "
            // followed by the exception's toString.
            error = ex instanceof SQLException ? ((SQLException)ex).getErrorCode() + " : " + ex.toString() : ex.toString();
            Logger.getLogger(instance, logger).error(result + " (" + error + ')', ex);
        } else {
            Logger.getLogger(instance, logger).error(result);
        }
        // Output is written only when both writer and formatter are set; any failure while writing
        // is logged and swallowed, so reporting an error never throws.
        try {
            if ((writer != null) && (errorFormatter != null)) {
                if (exceptionOnly) {
                    errorFormatter.writeError(writer, result, ex);
                } else {
                    errorFormatter.writeError(writer, result, error);
                }
            }
        } catch (Throwable exc) {
            Logger.error(instance, "Can't write Error:", exc);
        }
    }

    public PPage getPage() {
        return page;
    }

    public Long getPageID() {
        return page != null ? page.getID() : null;
    }

    public String getPageCode() {
        return page != null ? page.getCode() : null;
    }

    public Long getObjectID() {
        return object == null ? null : object.getID();
    }

    public ObjectExecutionContext getObjectExecutionContext() {
        return object;
    }

    /**
     * Returns PALIO compatible level
     *
     * @return PALIO compatible level
     */
    public int getCompatible() {
        // The object's own level wins unless it is -1, in which case the instance level applies.
        if (object != null) {
            int compatible = object.getCompatible();
            if (compatible != -1) {
                return compatible;
            }
        }
        return instance.getCompatible();
    }

    /**
     * Access to parameters of currently executing method (the most inner method). For legacy reasons, getting parameters of other methods is allowed if
     * compatible < 6007.
     *
     * @param nr
     *        number of parameter
     */
    public final Object getObjectParam(final Long nr) {
        // The index is zero-based into the current object's parameters. An out-of-range index,
        // e.g. 2 with two parameters, gives null from level 6007 up and
        // ArrayIndexOutOfBoundsException below.
        if (object == null) {
            return null;
        }
        Object[] objectParams = object.getParams();
        int index = nr.intValue();
        if ((objectParams != null) && objectParams.length > index) {
            return objectParams[index];
        } else {
            if (getCompatible() >= 6007) {
                return null;
            } else {
                throw new ArrayIndexOutOfBoundsException();
            }
        }
    }

    public final long getObjectParamsCount() {
        if (object == null) {
            return 0;
        }
        return object.getParamsCount();
    }

    /**
     * The context becomes current before listeners are told, but it is pushed only after they
     * return, so listeners see it through getObjectExecutionContext while the stack does not yet
     * hold it. Each call must be matched by removeObjectExecutionContext.
     */
    public void addObjectExecutionContext(ObjectExecutionContext object) {
        this.object = object;
        fireWillExecuteObject(object.getObject());
        stack.addLast(object);
    }

    /**
     * Popping makes the new top current, or null when the stack empties; on an empty stack nothing
     * changes.
     */
    public void removeObjectExecutionContext() {
        if (stack.size() > 0) {
            stack.removeLast();
            object = (stack.size() > 0) ? stack.getLast() : null;
        }
    }

    public final String getClientType() {
        return clientType;
    }

    public final String getClientIP() {
        return clientIP;
    }

    public final String getQueryProtocol() {
        return queryProtocol;
    }

    public final String getQueryHost() {
        return queryHost;
    }

    public final String getQueryURI() {
        return queryURI;
    }

    public final String getQueryParams() {
        return queryParams;
    }

    public final void counterCheck() throws PalioException {
        // Compares the value before incrementing: starting at 1, calls 1 through 100000 pass and
        // the 100001st throws.
        if (iteratorCounter++ > 100000) {
            throw new PalioException(Messages.getLabel("Error.ObjectKink"));
        }
    }

    public final Object getModuleData(String key) {
        return (moduleData != null) ? moduleData.get(key) : null;
    }

    public final void setModuleData(String key, Object data) {
        if (moduleData == null) {
            // Created lazily with room for 32 entries.
            moduleData = new HashMap<String, Object>(32);
        }
        moduleData.put(key, data);
    }

    @Deprecated
    public SQLTransaction transactionGet() throws PalioException {
        return SQLTransaction.get();
    }

    @Deprecated
    public SQLTransaction transactionStart() {
        return SQLTransaction.start();
    }

    @Deprecated
    public void transactionStop() throws PalioException {
        SQLTransaction.stop();
    }

    public void addCurrentListener(CurrentListener listener) {
        listeners.add(listener);
    }

    public void addCurrentStaticListener(CurrentListener listener) {
        // The list for an instance is created on first use and is then shared by all Currents of
        // that instance.
        if (staticListenersMap.get(instance) != null) {
            staticListenersMap.get(instance).add(listener);
        } else {
            staticListenersMap.put(instance, new CopyOnWriteArrayList<CurrentListener>());
            staticListenersMap.get(instance).add(listener);
        }
    }

    public void removeCurrentListener(CurrentListener listener) {
        listeners.remove(listener);
    }

    public void removeCurrentStaticListener(CurrentListener listener) {
        if (staticListenersMap.get(instance) != null) {
            staticListenersMap.get(instance).remove(listener);
        }
    }

    /**
     * Per-Current listeners run first, then the instance-wide ones. CopyOnWriteArrayList lets a
     * listener add or remove listeners during the loop without ConcurrentModificationException;
     * the change applies to later notifications.
     */
    public void fireExecutionFinished() {
        for (CurrentListener listener : listeners) {
            listener.executionFinished();
        }
        if (staticListenersMap.get(instance) != null) {
            for (CurrentListener listener : staticListenersMap.get(instance)) {
                listener.executionFinished();
            }
        }
    }

    public void fireWillExecuteObject(PObject object) {
        for (CurrentListener listener : listeners) {
            listener.willExecuteObject(object);
        }
        if (staticListenersMap.get(instance) != null) {
            for (CurrentListener listener : staticListenersMap.get(instance)) {
                listener.willExecuteObject(object);
            }
        }
    }

    public void fireExecutionStarted() {
        for (CurrentListener listener : listeners) {
            listener.executionStarted();
        }
        if (staticListenersMap.get(instance) != null) {
            for (CurrentListener listener : staticListenersMap.get(instance)) {
                listener.executionStarted();
            }
        }
    }

    private long uniqueID = 0;

    public long getUniqueID() {
        // The first call stores and returns the current time in milliseconds, and every later call
        // returns its negation, e.g. 5000 and then -5000 on each further call.
        if (uniqueID == 0) {
            uniqueID = System.currentTimeMillis();
            return uniqueID;
        } else {
            return -uniqueID;
        }
    }
}
