package palio.admin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Utility that allows to search for classes which are held in memory even if unused.
 * <p/>
 * Traced classes are kept as weak keys of the map, with the stack trace of the tracing call as value.
 * <p/>
 * Values stored in holdClasses should not hold any (strong) references to any class loader.
 * Otherwise it would not fulfill what WeakHashMap promises.
 *
 */
public class PermanentGenerationMonitor {
    private static final Map<Class, String> holdClasses = Collections.synchronizedMap(new WeakHashMap<Class, String>());

    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yy.MM.dd HH:mm:ss");

    /** Adds specified class as map's key together with the current stack trace. Keeps weak reference. */
    public static void traceClass(Class aClass) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // simulate exception - to have a stack trace ;-)
        new Throwable(DEFAULT_DATE_FORMAT.format(new Date())).printStackTrace(printWriter);
        printWriter.close();
        holdClasses.put(aClass, writer.getBuffer().toString());
    }

    /** Returns number of not-released classes for each class name. */
    public static Map<String, Integer> getSurveyReport() {
        Map<String, Integer> survey = new TreeMap<String, Integer>();
        for (Class aClass : holdClasses.keySet()) {
            String className = aClass.getName();
            Integer counter = survey.get(className);
            survey.put(className, counter != null ? counter + 1 : 1);
        }
        return survey;
    }

    /** Returns set of stack traces for repeated className. */
    public static Set<String> getDetailedReport(String className) {
        Set<String> details = new TreeSet<String>();
        for (Map.Entry<Class, String> entry : holdClasses.entrySet()) {
            if (entry.getKey().getName().equals(className)) {
                details.add(entry.getValue());
            }
        }
        return details;
    }

    public static Map<String, Integer> getSummaryReport() {
        Set<String> differentClassNames = new TreeSet<String>();
        for (Class aClass : holdClasses.keySet()) {
            differentClassNames.add(aClass.getName());
        }
        Map<String, Integer> summary = new TreeMap<String, Integer>();
        summary.put("ALL", holdClasses.size());
        summary.put("DIFFERENT", differentClassNames.size());
        return summary;
    }

}
