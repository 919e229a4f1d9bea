package palio;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContext;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

import palio.config.PalioConfig;
import palio.resources.PResources;

import torn.omea.utils.OmeaLogger;

@SuppressWarnings({"ALL"})
public class Logger {

	private static ServletContext context;

	private static String defaultPattern = "%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n";

	private static File logsDirectory;

	private static String logFileAppender = "'.'yyyy-MM-dd";

	private static Level defaultLevel = Level.INFO;

	public static void setLogFileAppender(String appender) {
		logFileAppender = "'.'" + appender;
	}

	/**
	 * Metoda podobna do {@link #log(String)}, ale zapisuje na poziomie TRACE w loggerze evvotix.
	 * <p>
	 * Stosuj, gdy potrzebne jest szczegółowe śledzenie działania instancji.
	 */
	public static void trace(Instance instance, String message, Throwable exception) {
		getPalioLogger(instance).trace(message, exception);
	}
	public static void trace(Instance instance, String message) {
		trace(instance, message, null);
	}
	public static void trace(String message) {
		trace(null, message, null);
	}
	public static void trace(String message, Throwable exception) {
		trace(null, message, exception);
	}

	/**
	 * Metoda podobna do {@link #log(String)}, stosuj w przypadku śledzenia błędów na serwerze skonfigurowanym
	 * tak, by zapisywał logi w trybie DEBUG.
	 */
	public static void debug(Instance instance, String message, Throwable exception) {
		getPalioLogger(instance).debug(message, exception);
	}
	public static void debug(Instance instance, String message) {
		debug(instance, message, null);
	}
	public static void debug(String message) {
		debug(null, message, null);
	}
	public static void debug(String message, Throwable exception) {
		debug(null, message, exception);
	}

	/**
	 * Loguje zwykłe, informacyjne komunikaty.
	 */
	public static void info(Instance instance, String message) {
		getPalioLogger(instance).info(message);
	}
	public static void info(String message) {
		info(null, message);
	}

	/**
	 * Loguje ostrzeżenia dotyczące instancji (np. błędy w składni w XML, pominięte zadania okresowe lub inne) .
	 * <p>
	 * Używaj tak, by zwrócić uwagę na anomalia, które jednak nie mają wpływu na działanie instancji.
	 */
	public static void warn(Instance instance, String message, Throwable exception) {
		getPalioWarnLogger(instance).warn(message, exception);
	}
	public static void warn(Instance instance, String message) {
		warn(instance, message, null);
	}
	public static void warn(String message) {
		warn(null, message, null);
	}
	public static void warn(String message, Throwable exception) {
		warn(null, message, exception);
	}

	/**
	 * Metoda do logowania błędów, także wyrzucanych w warstwie skryptów.
	 * <p>
	 * Te błędy nie zostają propagowane.
	 */
	public static void error(Instance instance, String message, Throwable exception) {
		getPalioErrorLogger(instance).error(message, exception);
	}
	public static void error(Instance instance, String message) {
		error(instance, message, null);
	}
	public static void error(String message) {
		error(null, message, null);
	}
	public static void error(String message, Throwable exception) {
		error(null, message, exception);
	}

	/**
	 * Stosuj do logowania bardzo poważnych błędów, takich jak np. wyjątek w konstruktorze instancji.
	 */
	public static void fatal(Instance instance, String message, Throwable exception) {
		getPalioFatalLogger(instance).fatal(message, exception);
	}
	public static void fatal(Instance instance, String message) {
		fatal(instance, message, null);
	}
	public static void fatal(String message) {
		fatal(null, message, null);
	}
	public static void fatal(String message, Throwable exception) {
		fatal(null, message, exception);
	}

	// Compatibility

	@Deprecated
	public static void log (String message) {
		info(message);
	}

	@Deprecated
	public static void logError (String message) {
		error(message);
	}

	@Deprecated
	public static void log (String message, Throwable exception) {
		error(message, exception);
	}

	// koniec Compatibility

	/**
	 * Zwraca logger o podanej nazwie (pierwszy argument to nazwa).
	 * <p>
	 * Logger wyszukiwany jest dla instancji bieżącego wątku; jeśli jej nie ma, zwracany jest logger globalny.
	 * @param name
	 * @see #getLogger(Instance, String)
	 */
	public static org.apache.log4j.Logger getLogger (String name) {
		return getLogger(null, name);
	}

	/**
	 * Zwraca logger o podanej nazwie (drugi argument to nazwa).
	 * <p>
	 * Logger wyszukiwany jest dla instancji przekazanej jako pierwszy argument. Jeśli podana ona została jako null,
	 * to metoda stara się znaleźć instancję bieżącego wątku. Jeśli nie uda się (bo nie ma żadnej), zwraca logger globalny.
	 * @param instance obiekt instancji / serwisu, dla który musi zostać wybrany / stworzony logger
	 * @param name nazwa loggera
	 */
	public static org.apache.log4j.Logger getLogger (Instance instance, String name) {
		try {
			if (instance == null) {
				Current current =Instance.getCurrent();
				instance = current != null ? current.getInstance() : null;
			}
			if (instance == null) { // logger globalny
				org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("global."+name);
				if (!logger.getAllAppenders().hasMoreElements()) { // gdy nie ma żadnego, wciągamy defaultowy
					getLogsDirectory().mkdirs();
					String path = getLogsDirectory().getPath();
					setupLogger(logger, path, name, null, null, null);
				}
				return logger;
			} else { // jak mamy instancję
				org.apache.log4j.Logger logger = instance.getLogger(name);
				if (logger != null) { // pobierz logger zdefiniowany w instancji / serwisie
					return logger;
				}
				logger = org.apache.log4j.Logger.getLogger(instance.getName()+"."+name);
				if (!logger.getAllAppenders().hasMoreElements()) { // jeśli nie ma żadnego, wciągamy defaultowy
					String path = getLogsDirectory().getPath()+File.separator+instance.getName();
					new File(path).mkdirs();
					if (name.equals("sqlConnector")) {
						setupLogger(logger, path, name, null, "'.'yyyy-MM-dd-HH", null);
					} else {
						setupLogger(logger, path, name, null, null, null);
					}
				}
				return logger;
			}
		} catch (IOException e) {
			String res = PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(res);
			e.printStackTrace();
			context.log(res, e);
			return org.apache.log4j.Logger.getRootLogger();
		}
	}

	/**
	 * Tworzy logger dla instancji.
	 * <p>
	 * Do nazwy loggera doklejany jest prefiks z nazwy instancji. W ten sposób jest to logger instancji, ale
	 * metoda {@link org.apache.log4j.Logger#isInfoEnabled()} działa poprawnie, idąc w górę po kropkach w nazwie loggera.
	 * @param instanceName nazwa instancji, która jest dopinana do loggera
	 * @param loggerName nazwa loggera, nazwa pliku log także
	 * @param dir gdy podany, to nadpisuje katalog z logami
	 * @param level poziom (kategoria) - np. WARN, INFO
	 */
	public static org.apache.log4j.Logger createLogger(String instanceName, String loggerName, String dir, String level, String patternFile, String pattern, boolean additivity) {
		try {
			org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(instanceName+"."+loggerName);
			if (!logger.getAllAppenders().hasMoreElements()) { // jeśli nie ma żadnego, wciągamy defaultowy
				String path = dir != null ? dir : (getLogsDirectory().getPath()+File.separator+instanceName);
				new File(path).mkdirs();
				setupLogger(logger, path, loggerName, level, patternFile, pattern, additivity);
			}
			logger.debug("Logger "+instanceName+"."+loggerName+" "+"[OK]");
			return logger;
		} catch (IOException e) {
			String res = PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(res);
			e.printStackTrace();
			context.log(res, e);
			return org.apache.log4j.Logger.getRootLogger();
		}
	}

	private static void setupLogger(org.apache.log4j.Logger logger, String path, String loggerName, String level, String patternFile, String pattern) throws IOException {
		setupLogger(logger, path, loggerName, level, patternFile, pattern, true);
	}

	private static void setupLogger(org.apache.log4j.Logger logger, String path, String loggerName, String level, String patternFile, String pattern, boolean additivity) throws IOException {
		logger.setAdditivity(additivity);
		logger.setLevel(level != null ? Level.toLevel(level) : defaultLevel);
		if (patternFile == null) {
			patternFile = logFileAppender;
		}
		if (pattern == null) {
			pattern = defaultPattern;
		}
		DailyRollingFileAppender rfa = new DailyRollingFileAppender(new PatternLayout(pattern),
				path+File.separator + loggerName + ".log", patternFile);
		rfa.setName("daily-"+logger.getName());
		logger.addAppender(rfa);
	}

	/**
	 * Zwraca logger evvoTix - spoza kontekstu instancji.
	 * <p>
	 * Ten logger używany jest do raportowania na poziomie biblioteki palio.jar.
	 */
	public static org.apache.log4j.Logger getPalioLogger () {
		return getLogger(null, EVVOTIX_LOGGER_NAME);
	}

	/**
	 * Zwraca logger evvoTix - w kontekście przekazanej instancji.
	 */
	public static org.apache.log4j.Logger getPalioLogger (Instance instance) {
		return getLogger(instance, EVVOTIX_LOGGER_NAME);
	}

	private static org.apache.log4j.Logger getPalioWarnLogger (Instance instance) {
		return getLogger(instance, EVVOTIX_WARN_LOGGER_NAME);
	}

	private static org.apache.log4j.Logger getPalioErrorLogger (Instance instance) {
		return getLogger(instance, EVVOTIX_ERROR_LOGGER_NAME);
	}

	private static org.apache.log4j.Logger getPalioFatalLogger (Instance instance) {
		return getLogger(instance, EVVOTIX_FATAL_LOGGER_NAME);
	}

	public static String getDefaultPattern() {
		return defaultPattern;
	}

	public static void setDefaultPattern(String defaultPattern) {
		Logger.defaultPattern = defaultPattern;
	}

	public static File getLogsDirectory() {
		if (logsDirectory == null) {
			logsDirectory = new File(PalioConfig.getBaseDir(), "logs");
		}
		return logsDirectory;
	}

	public static void setLogsDirectory(File logsDirectory) {
		Logger.logsDirectory = logsDirectory;
	}

	public static void setDefaultLevel (String defaultLevel) {
		Logger.defaultLevel = Level.toLevel(defaultLevel);
	}

	public static void setContext(ServletContext context) {
		Logger.context = context;
	}

	public static void memoryLog() {
		StringBuilder buf = new StringBuilder(256);
		getRuntimeInfo(buf);
		info(buf.toString());
	}

	public static void memoryLogGC() {
		StringBuilder buf = new StringBuilder(256);
		getRuntimeInfo (buf);
		System.gc();
		buf.append(" -> GC -> ");
		getRuntimeInfo (buf);
		info(buf.toString());
	}

	public static void getRuntimeInfo(StringBuilder info) {
		info.append("memory info MB (free/total/max): ");
		try { info.append(Runtime.getRuntime().freeMemory() / 1048576L); } catch (Throwable e) {info.append('?');}
		info.append("/");
		try { info.append(Runtime.getRuntime().totalMemory() / 1048576L); } catch (Throwable e) {info.append('?');}
		info.append("/");
		try { info.append(Runtime.getRuntime().maxMemory() / 1048576L); } catch (Throwable e) {info.append('?');}
		info.append(", ");
		info.append("threads count: ").append(Thread.activeCount());
	}

	public static final String EVVOTIX_LOGGER_NAME = "evvotix";

	public static final String EVVOTIX_WARN_LOGGER_NAME = "evvotix.warn";

	public static final String EVVOTIX_ERROR_LOGGER_NAME = "evvotix.error";

	public static final String EVVOTIX_FATAL_LOGGER_NAME = "evvotix.fatal";

	public static java.util.logging.Logger getDesignerLogger() {
		return java.util.logging.Logger.getLogger("palio");
	}

	public static void startExternalLoggers() {
		try {
			FileHandler handler = null;
			handler = new FileHandler(getLogsDirectory() + File.separator + "designer%g.log");
			handler.setFormatter(new SimpleFormatter());
			java.util.logging.Logger logger = OmeaLogger.getLogger("torn.omea");
			logger.setUseParentHandlers(false);
			logger.setLevel(java.util.logging.Level.ALL);
			logger.addHandler(handler);
			logger = Logger.getDesignerLogger();
			logger.setUseParentHandlers(false);
			logger.setLevel(java.util.logging.Level.ALL);
			logger.addHandler(handler);
		} catch (IOException e) {
			String res = PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(res);
			e.printStackTrace();
			context.log(res, e);
		}
	}

	private final Properties loggersConfig;

	public Logger(Properties loggersConfig) {
		this.loggersConfig = loggersConfig;
	}

}
