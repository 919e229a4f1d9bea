/*
 * Renders an HTML diagnostic page about the server and its instances, and lets the page's own
 * links and form trigger cache clearing and connector closing. service reads the _Instance,
 * _Module, _thread and _connector parameters and prints a version header. It then picks one view:
 * a thread list or stack trace, a module's method list, an instance page (run after any requested
 * clear and close actions), or a server summary listing every instance. The private print helpers
 * all write HTML fragments into the one PrintWriter, and many print nothing unless the instance's
 * lifecycle state has reached READY or DATABASE. Links and the cache form point back to html.info
 * with the parameters that service reads on the next request.
 */
package html;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.UserMessages;
import palio.Version;
import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.modules.Cache;
import palio.modules.Text;
import palio.modules.Time;
import palio.modules.core.Module;

import pl.com.torn.evvotix.util.VersionUtils;

/**
 * Has no fields, so all per-request state lives in locals of service and is passed down to the
 * helpers as arguments.
 */
public final class info extends HttpServlet {

    /**
     * Handles every HTTP method alike; any Throwable raised while building the page is written
     * into the page as a stack trace instead of propagating.
     */
    @Override
    protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The request encoding must be set before the first parameter is read, or the parameters
        // would be decoded with the container default instead of the configured charset.
        request.setCharacterEncoding(PalioConfig.getCharset());
        // The content type, with its charset, is set before getWriter so the writer encodes output
        // in the same charset.
        response.setContentType("text/html; charset=" + PalioConfig.getCharset());
        PrintWriter out = response.getWriter();
        // parameters
        String instanceName = Text.toHTML(ValidParameterReader.getParameter(request, "_Instance"));
        // All four values are passed through Text.toHTML because they are echoed into the page and
        // into links; the null checks below rely on an absent parameter still being null after
        // that call.
        String module = Text.toHTML(ValidParameterReader.getParameter(request, "_Module"));
        String thread = Text.toHTML(ValidParameterReader.getParameter(request, "_thread"));
        String connector = Text.toHTML(ValidParameterReader.getParameter(request, "_connector"));

        // Embedding the instance name in the thread name lets the thread list, which filters by
        // substring of the instance name, show this request's own thread under that instance; the
        // name is reset once the response is closed.
        Thread.currentThread().setName("evvoTix - " + instanceName + " - html.info - " + request.getRemoteAddr());

        // printing
        out.print("<html><head><META NAME=\"ROBOTS\" CONTENT=\"NOINDEX,NOFOLLOW\"><title>EVVOTIX Info</title></head><body><b>evvoTix ");
        out.print(Version.getPublicVersion());
        out.print("<br/>evvoTix ");
        out.print(Version.getSpecificationVersion());
        out.print("</b> (");
        out.print(Version.getImplementationVersion());
        out.print(")");
        out.print("<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Copyright (c) 2000-2014 Example Software Ltd.<br/>");
        // Dispatch order: a _thread parameter wins over everything; otherwise _Instance chooses an
        // instance view; with neither, the server summary is shown.
        try {
            if (thread != null) {
                printThreads(out, thread, instanceName);
            } else if (instanceName != null) {
                Instance instance = PalioServer.getInstance(instanceName);
                // The method view needs a READY instance and a module name; if either is missing
                // but the instance is at least CONFIGURED, the full instance page is shown
                // instead, and an unknown instance name prints nothing after the header.
                if (instance != null && instance.isStateMinimumAt(InstanceLifeCycleState.READY) && module != null) {
                    printInstanceInfo(out, instanceName);
                    out.print("<br/><b>Methods in module <u>");
                    out.print(module);
                    out.print("</u> ");
                    try {
                        // getModule throws PalioException for an unknown module name, which is
                        // caught below to print the localized label followed by the name.
                        out.print(instance.getModule(module).getVersion());
                        out.print("</b><br/>");
                        printMethods(out, instanceName, module);
                    } catch (PalioException e) {
                        out.print(Messages.getLabel("Error.NoFoundModule") + module);
                    }
                } else if (instance != null && instance.isStateMinimumAt(InstanceLifeCycleState.CONFIGURED)) {
                    // clear cache
                    String clearPrivs = ValidParameterReader.getParameter(request, "clearPrivs");
                    // These names match the text inputs that printSingleCache generates as "clear"
                    // plus the cache label, e.g. "clearPrivs", so a submitted cache form arrives
                    // here.
                    String clearRoles = ValidParameterReader.getParameter(request, "clearRoles");
                    String clearRegions = ValidParameterReader.getParameter(request, "clearRegions");
                    String clearObjects = ValidParameterReader.getParameter(request, "clearObjects");
                    String clearPages = ValidParameterReader.getParameter(request, "clearPages");
                    String clearMedia = ValidParameterReader.getParameter(request, "clearMedia");
                    String clearMimeTypes = ValidParameterReader.getParameter(request, "clearMimeTypes");
                    String clearTreeTypes = ValidParameterReader.getParameter(request, "clearTreeTypes");

                    // Each clear parameter follows the same rule: "ALL" clears the whole cache of
                    // that type by passing a null id, and any other value is parsed as a Long id;
                    // a non-numeric value, including the empty string that a blank form field
                    // sends, throws NumberFormatException and is ignored, so blank inputs clear
                    // nothing.
                    if (clearPrivs != null) {
                        if (clearPrivs.equals("ALL")) {
                            instance.clear(Instance.PRIV, (Long) null);
                        } else {
                            try {
                                instance.clear(Instance.PRIV, new Long(clearPrivs));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    if (clearRoles != null) {
                        if (clearRoles.equals("ALL")) {
                            instance.clear(Instance.ROLE, (Long) null);
                        } else {
                            try {
                                instance.clear(Instance.ROLE, new Long(clearRoles));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    if (clearRegions != null) {
                        if (clearRegions.equals("ALL")) {
                            instance.clear(Instance.REGION, (Long) null);
                        } else {
                            try {
                                instance.clear(Instance.REGION, new Long(clearRegions));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    if (clearObjects != null) {
                        if (clearObjects.equals("ALL")) {
                            instance.clear(Instance.OBJECT, (Long) null);
                        } else {
                            try {
                                instance.clear(Instance.OBJECT, new Long(clearObjects));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    if (clearPages != null) {
                        if (clearPages.equals("ALL")) {
                            instance.clear(Instance.PAGE, (Long) null);
                        } else {
                            try {
                                instance.clear(Instance.PAGE, new Long(clearPages));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    if (clearMedia != null) {
                        if (clearMedia.equals("ALL")) {
                            instance.clear(Instance.MEDIA, (Long) null);
                        } else {
                            try {
                                instance.clear(Instance.MEDIA, new Long(clearMedia));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    if (clearMimeTypes != null) {
                        if (clearMimeTypes.equals("ALL")) {
                            instance.clear(Instance.MIME_TYPE, (Long) null);
                        } else {
                            try {
                                instance.clear(Instance.MIME_TYPE, new Long(clearMimeTypes));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    if (clearTreeTypes != null) {
                        if (clearTreeTypes.equals("ALL")) {
                            instance.clear(Instance.TREE_TYPE, (Long) null);
                        } else {
                            try {
                                instance.clear(Instance.TREE_TYPE, new Long(clearTreeTypes));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    // module - cache
                    String cacheName = ValidParameterReader.getParameter(request, "module.cache");
                    // The module cache needs READY even though this branch only needs CONFIGURED.
                    // An empty value clears the general cache (the GENERAL option's value), "ALL"
                    // clears every cache, and anything else names one user cache. Because ALL is
                    // the first option in the select, a form sent with the default selection
                    // clears all module caches.
                    if (cacheName != null && instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
                        Cache cache = (Cache) instance.getModule("cache");
                        if ("".equals(cacheName)) {
                            cache.clear();
                        } else if ("ALL".equals(cacheName)) {
                            cache.clearAll();
                        } else {
                            cache.clear(cacheName);
                        }
                    }
                    // connectors
                    if (connector != null
                            && instance.isStateMinimumAt(InstanceLifeCycleState.DATABASE)) {
                        // The connector name comes from the "close" links printed by
                        // printConnectors; closing it before the information block means the
                        // connector table already shows the result.
                        instance.getConnector(connector).close();
                    }
                    // information
                    printServerInfo(out, instance);
                    // All information is printed after the clear and close actions above, so the
                    // cache sizes and connector states reflect this request's changes.
                    printInstanceInfo(out, instanceName);
                    printDBVersion(out, instance);
                    printSessions(out, instance);
                    printConnectors(out, instance);
                    printListeners(out, instance);
                    printCacheState(out, instance);
                    printModules(out, instance);
                }
            } else {
                // Passing null makes printServerInfo omit instance-specific lines and print the
                // server's messages plus those of every instance.
                printServerInfo(out, null);
                out.print("<br/><b>Instances info</b><br>");
                printInstances(out);
            }
        } catch (Throwable e) {
            // The trace goes to the response rather than a log, and the closing tags are still
            // printed after it.
            e.printStackTrace(out);
        }
        //finalization and cleaning
        out.print("</body></html>");
        out.flush();
        out.close();
        // Restores a neutral name because the container may reuse this thread for other requests.
        Thread.currentThread().setName("Empty-html.info");
    }

    /**
     * One table row per instance name from PalioServer.getInstanceNames(false), each with links to
     * this info page and to the run, designer and admin pages for that instance.
     */
    private void printInstances(PrintWriter out) {
        out.print("<table>");
        for (String instanceName : PalioServer.getInstanceNames(false)) {
            out.print("<tr><td><b>&nbsp;<a href=\"html.info?_Instance=");
            out.print(instanceName);
            out.print("\">");
            out.print(instanceName);
            out.print("</a></b>&nbsp;</td><td>&nbsp;<a href=\"html.run?_Instance=");
            out.print(instanceName);
            out.print("\">(Show)</a>&nbsp;</td>");
            out.print("<td>&nbsp;");
            out.print("<a href=\"designer.run?_Instance=");
            out.print(instanceName);
            out.print("\">(jDesigner)</a>&nbsp;</td>");
            out.print("<td>&nbsp;");
            out.print("<a href=\"html.run?_Instance=_Admin&amp;_SelectedInstance=");
            out.print(instanceName);
            out.print("\">(Admin)</a>&nbsp;</td>");
            out.print("</tr>");
        }
        out.print("</table>");
    }

    /**
     * Looks the instance up again by name and does not check for null; service only calls it after
     * getInstance returned a non-null instance for the same name. The show and designer links
     * appear only once the instance is READY.
     */
    private void printInstanceInfo(PrintWriter out, String instanceName) {
        out.print("<br/><b>Instance <u><a href=\"html.info?_Instance=");
        out.print(instanceName);
        out.print("\">");
        out.print(instanceName);
        out.print("</a></u></b>");
        Instance instance = PalioServer.getInstance(instanceName);
        if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            out.print("&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"html.run?_Instance=");
            out.print(instanceName);
            out.print("\">(show)</a>");
            out.print("&nbsp;&nbsp;&nbsp;<a href=\"designer.run?_Instance=");
            out.print(instanceName);
            out.print("\">(jDESIGNER)</a>");
        }
        out.print("<br/>");
    }

    /**
     * The database version and compatibility level are available only once the instance has
     * reached the DATABASE state, so nothing is printed before that.
     */
    private void printDBVersion(PrintWriter out, Instance instance) {
        if (instance.isStateMinimumAt(InstanceLifeCycleState.DATABASE)) {
            out.print("DB version: ");
            out.print(instance.getDatabaseVersion());
            out.print("<br/>");

            out.print("Compatible: ");
            out.print(VersionUtils.encodePalioVersion(instance.getCompatible()));
            out.print("<br/>");
        }
    }

    /**
     * Each module name links back with _Module set, which service routes to printMethods for that
     * module.
     */
    private void printModules(PrintWriter out, Instance instance) {
        if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            out.print("<br/><b>Modules info</b><table>");
            for (Map.Entry<String, Module>  mod : instance.getModuleManager().getModules().entrySet()) {
                out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td><a href=\"html.info?_Instance=");
                out.print(instance.getName());
                out.print("&amp;_Module=");
                out.print(mod.getKey());
                out.print("\">");
                out.print(mod.getKey());
                out.print("</a>&nbsp;</td><td>v");
                out.print(mod.getValue().getVersion());
                out.print("&nbsp;</td></tr>");
            }
            out.print("</table><br/>");
        }
    }

    /**
     * Shared by the server summary (instance null) and the instance page. The thread-diagnostics
     * link, the image-buffer size and the choice of messages depend on whether an instance is
     * given.
     */
    private void printServerInfo(PrintWriter out, Instance instance) {
        out.print("<br/>Java: ");
        out.print(System.getProperty("java.vm.vendor"));
        out.print(", version: ");
        out.print(System.getProperty("java.version"));
        out.print("<br/>Class version: ");
        out.print(System.getProperty("java.class.version"));
        out.print("<br/>Base dir: ");
        out.print(PalioConfig.getBaseDir());
        out.print("<br/>Server: ");
        out.print(PalioServer.serverName);
        out.print("<br/>Processors: ");
        out.print(Runtime.getRuntime().availableProcessors());
        out.print("<br/>Memory info MB (free / total / max): ");

        try {
            // Byte counts are divided by 1048576 (2^20) with integer division, so 1572864 bytes
            // prints as 1; each figure has its own catch so one failure prints '?' without losing
            // the others.
            out.print(Runtime.getRuntime().freeMemory() / 1048576);
        } catch (Throwable e) {
            out.print('?');
        }

        out.print(" / ");
        try {
            out.print(Runtime.getRuntime().totalMemory() / 1048576);
        } catch (Throwable e) {
            out.print('?');
        }

        out.print(" / ");
        try {
            out.print(Runtime.getRuntime().maxMemory() / 1048576);
        } catch (Throwable e) {
            out.print('?');
        }

        out.print("<br/><br/>Started: ");
        out.print(PalioServer.StartedStringDate);
        out.print(" ");
        printUpTimeInfo(out);
        // The value "_" is the marker printThreads treats as a request for the thread list rather
        // than a single thread's stack trace; adding _Instance narrows that list.
        out.print("<br/><a href=\"html.info?_thread=_");
        if (instance != null) {
            out.print("&amp;_Instance=");
            out.print(instance.getName());
        }
        out.print("\">Threads Diagnostic</a>");
        out.print("<br/>Threads count: ");
        out.print(Thread.activeCount());

        if (instance != null) {
            out.print("<br/>ImgBuff state: ");
            out.print(instance.getPBuffer().size());
        }
        out.print("<br/>JsBuff state: ");
        // script.cache is a static member, so this size is printed even on the server summary
        // where no instance is given.
        out.print(script.cache.size());
        out.print("<br/><br/>");
        // Without an instance, the server messages are printed first, then one block per entry of
        // Instance.userInformation with a link to that instance; with an instance, its entry is
        // assumed to exist.
        if (instance == null) {
            PalioServer.userMessages.print(out, "Server", true);
            for (Map.Entry<String, UserMessages> entry : Instance.userInformation.entrySet()) { // for all instances
                entry.getValue().print(out, "Instance <a href=\"html.info?_Instance=" + entry.getKey() + "\">" + entry.getKey() + "</a>", false);
            }
        } else {
            Instance.userInformation.get(instance.getName()).print(out, "User information", true);
        }
        out.print("<br/>");
    }

    /**
     * Time.compareByField returns the elapsed time split into fields; indexes 0 to 4 are printed
     * as years, months, days, hours and minutes, and zero fields are skipped, so a result starting
     * 0, 0, 2, 5, 0 prints "(up time: 2d 5H)". On ParseException nothing is printed, because the
     * call happens before the opening text.
     */
    private void printUpTimeInfo(PrintWriter out) {
        try {
            Object[] retVal = Time.compareByField(PalioServer.StartedDate, new Date(), true);
            out.print("(up time:");
            if ((Long) retVal[0] > 0) {
                out.print(" ");
                out.print(retVal[0]);
                out.print("y");
            }
            if ((Long) retVal[1] > 0) {
                out.print(" ");
                out.print(retVal[1]);
                out.print("M");
            }
            if ((Long) retVal[2] > 0) {
                out.print(" ");
                out.print(retVal[2]);
                out.print("d");
            }
            if ((Long) retVal[3] > 0) {
                out.print(" ");
                out.print(retVal[3]);
                out.print("H");
            }
            if ((Long) retVal[4] > 0) {
                out.print(" ");
                out.print(retVal[4]);
                out.print("m");
            }
            out.print(")");
        } catch (ParseException e) {
        }
    }

    /**
     * Prints client, queue and login counts only for a READY instance; the user counts show both
     * the ID-keyed and the name-keyed cache sizes.
     */
    private void printSessions(PrintWriter out, Instance instance) {
        if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            out.print("<br/><b>Clients</b>: ");
            out.print(instance.getCurrentClients());
            int maxClients = instance.getMaxClients();
            // Integer.MAX_VALUE stands for no client limit, so the maximum is printed only when a
            // real limit is set.
            if (maxClients != Integer.MAX_VALUE) {
                out.print(" / ");
                out.print(maxClients);
            }
            out.print("<br/><b>Sessions Queue</b>: ");
            out.print(instance.QueueSessions.getSize());
            out.print("<br/><b>Logged Sessions</b>: ");
            out.print(instance.getCacheSize(Instance.SESSION));
            out.print("<br/><b>Logged Users</b> (ID / Names): ");
            out.print(instance.getCacheSize(Instance.USER));
            out.print(" / ");
            out.print(instance.getCacheSize(Instance.USER_NAME));
            out.print("<br/>");
        }
    }

    /**
     * connector.info() supplies its own table cells, and this method appends a close link carrying
     * the connector name, which service passes to getConnector on the next request.
     */
    private void printConnectors(PrintWriter out, Instance instance) {
        if (instance.isStateMinimumAt(InstanceLifeCycleState.DATABASE)) {
            out.print("<br/><b>Connectors info</b><br/><table>");
            for (Connector connector : instance.getConnectors().values()) {
                out.print("<tr>");
                out.print(connector.info());
                out.print("<td>&nbsp;<a href=\"html.info?_Instance=");
                out.print(instance.getName());
                out.print("&amp;_connector=");
                out.print(connector.getName());
                out.print("\">close</a>&nbsp;</td></tr>");
            }
            out.print("</table>");
        }
    }

    /**
     * Each listener's info text fills one row; the names come from getListenerNames and each is
     * looked up again with getListener.
     */
    private void printListeners(PrintWriter out, Instance instance) {
        if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            out.print("<br/><b>Listeners info</b><br/><table>");
            for (String listener : instance.getListenerNames()) {
                out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td>");
                out.print(instance.getListener(listener).info());
                out.print("&nbsp;</td></tr>");
            }
            out.print("</table>");
        }
    }

    /**
     * A typeCacheName above zero means the type also has a name-keyed cache, printed as "Privs:
     * (ID / Names): a / b"; zero prints only the ID cache, as "Objects: a". The input is named
     * "clear" plus cacheName so service can find it.
     */
    private void printSingleCache(PrintWriter out, Instance instance, String cacheName, int typeCacheID, int typeCacheName) {
        out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td>");
        out.print(cacheName);
        out.print(typeCacheName > 0 ? ": (ID / Names): " : ": ");
        out.print(instance.getCacheSize(typeCacheID));
        if (typeCacheName > 0) {
            out.print(" / ");
            out.print(instance.getCacheSize(typeCacheName));
        }
        out.print(" clear: <input type=\"text\" name=\"clear");
        out.print(cacheName);
        out.print("\"/></td></tr>");
    }

    /**
     * The form posts back to html.info with _Instance in the query string, so service takes the
     * instance page branch and applies the clear parameters before printing.
     */
    private void printCacheState(PrintWriter out, Instance instance) throws PalioException {
        if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            out.print("<br/><b>Cache info</b><br/>");
            out.print("<form name=\"cache_form\" method=\"POST\" action=\"html.info?_Instance=");
            out.print(instance.getName());
            out.print("\"><table>");

            printSingleCache(out, instance, "Privs", Instance.PRIV, Instance.PRIV_NAME);
            printSingleCache(out, instance, "Roles", Instance.ROLE, Instance.ROLE_NAME);
            printSingleCache(out, instance, "Regions", Instance.REGION, Instance.REGION_NAME);
            printSingleCache(out, instance, "Objects", Instance.OBJECT, 0);
            printSingleCache(out, instance, "Pages", Instance.PAGE, 0);
            printSingleCache(out, instance, "Media", Instance.MEDIA, 0);
            printSingleCache(out, instance, "MimeTypes", Instance.MIME_TYPE, 0);
            printSingleCache(out, instance, "TreeTypes", Instance.TREE_TYPE, 0);

            printCacheModuleState(out, instance);

            out.print("</table>");
            // The selectAll script sets every text input to "ALL", and the button then also sets
            // the module cache select to ALL, so one send clears everything.
            out.print("<script language='javascript'>function selectAll(form) { var formElements = form.elements; var i; for (i=0; i<formElements.length; i++) { if (formElements[i].type == 'text') { formElements[i].value='ALL';\t} }\t} </script>");
            out.print("<input name='select_all' value='Select all' type='button' onclick=\"selectAll(document.cache_form);document.getElementById('module.cache').value='ALL'\">");
            out.print("<input name=\"action.clearCache\" type=\"submit\" value=\"Send\"></form>");
        }
    }

    /**
     * Builds the module.cache select that service reads: "ALL" first, then the general cache with
     * an empty value and its element count, then one option per user cache name with its count.
     */
    private void printCacheModuleState(PrintWriter out, Instance instance) throws PalioException {
        Cache cache = (Cache) instance.getModule("cache");
        out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td>ModuleCache: <select name=\"module.cache\" id=\"module.cache\">");

        out.print("<option value=\"");
        out.print("ALL");
        out.print("\">");
        out.print("ALL");
        out.print("</option>");

        out.print("<option value=\"\">");
        out.print("GENERAL");
        out.print(": ");
        out.print(cache.getElementCount());
        out.print("</option>");

        for (Object c : cache.getUserCacheNames()) {
            String cName = c.toString();
            out.print("<option value=\"");
            out.print(c);
            out.print("\">");
            out.print(c);
            out.print(": ");
            out.print(cache.getElementCount(cName));
            out.print("</option>");
        }
        out.print("</select></td></tr>");
    }

    /**
     * getDescription is expected to return java.lang.reflect.Method objects; each row shows the
     * return type, name and parameter types.
     */
    private void printMethods(PrintWriter out, String instanceName, String moduleName) throws PalioException {
        Instance instance = PalioServer.getInstance(instanceName);
        if (instance != null && instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            Object[] methods = instance.getModule(moduleName).getDescription();
            out.print("<br/><table>");
            for (Object methodEntry : methods) {
                out.print("<tr><td>&nbsp;</td><td>");
                Method method = (Method) methodEntry;
                // Object[] is special-cased because Class.getName gives the descriptor form
                // "[Ljava.lang.Object;" for arrays; other array types still print in that form.
                out.print(method.getReturnType() == Object[].class ? "java.lang.Object[]" : method.getReturnType().getName());
                out.print("</td><td><b>");
                out.print(method.getName());
                out.print("</b></td><td>(");
                Class<?> params[] = method.getParameterTypes();
                for (int j = 0; j < params.length; j++) {
                    out.print(params[j] == Object[].class ? "java.lang.Object[]" : params[j].getName());
                    // A comma goes after each parameter except the last, so two parameters print
                    // as "(a, b)".
                    if (j < params.length - 1) {
                        out.print(", ");
                    }
                }
                out.print(')');
                out.print("</td></tr>");
            }
            out.print("</table>");
        }
    }

    /**
     * Takes one snapshot of all live threads and their stacks. A threadName of "_" prints a sorted
     * list; any other value prints the stack of each thread with exactly that name.
     */
    private void printThreads(PrintWriter out, String threadName, String instance) {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        if (threadName.equals("_")) {
            out.print("<br/><b>Threads List ");
            if (instance != null) {
                out.print(" for instance: ");
                out.print(instance);
            }
            out.print("</b><br/>");
            out.print("<br/><table>");
            out.print("<tr><b><th>Name</th><th>&nbsp;</th><th>State</th><th>&nbsp;</th><th>ID</th></b></tr>");
            // Keying the TreeMap by thread name sorts the list alphabetically but keeps one thread
            // per name, so threads sharing a name appear once.
            TreeMap<String,Thread> sortedThreads = new TreeMap<String,Thread>();
            for(Thread t: threads.keySet()) {
                sortedThreads.put(t.getName(), t);
            }
            for(Thread t: sortedThreads.values()) {
                // With an instance given, only threads whose names contain the instance name are
                // listed, matching the naming applied in service.
                if(instance!=null && t.getName().indexOf(instance)==-1) {
                    continue;
                }
                out.print("<tr><td>&nbsp;</td><td><a href=\"html.info?_thread=");
                out.print(t.getName());
                out.print("\">");
                out.print(t.getName());
                out.print("</a></td><td>&nbsp;</td><td>");
                out.print(t.getState());
                out.print("</td><td>&nbsp;</td><td>");
                out.print(t.getId());
                out.print("</td></tr>");
            }
            out.print("</table>");
        } else {
            out.print("<br/><br/>StackTrace for thread: <b>");
            out.print(threadName);
            out.print("</b><br/>");
            // Every thread with the exact name is printed with its ID, so threads sharing a name
            // each get their own stack trace; an unknown name prints only the heading.
            for (Map.Entry<Thread, StackTraceElement[]> t : threads.entrySet()) {
                if (t.getKey().getName().equals(threadName)) {
                    out.print("<br/><b>Thread ID: ");
                    out.print(t.getKey().getId());
                    out.print("</b><br/>");
                    for (StackTraceElement s : t.getValue()) {
                        out.print(s);
                        out.print("<br/>");
                    }
                }
            }
        }
    }
}
