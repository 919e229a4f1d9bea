package palio.admin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import palio.PalioException;

public class LogViewer {
    private final String fileName;
    private final int lastLines;
    private long lastPosition = -1;

    /**
     * Creates new LogViewer for specified logger.
     *
     * Pass lastLines argument with number of lines that should be transfered
     * from server to client each time.
     *
     * @param instance  instance. may be null
     * @param logger    logger name
     * @param lastLines number of lines to fetch with each readTail() call
     */
    public LogViewer(String instance, String logger, int lastLines) {
        this.fileName = getLoggerFile(instance, logger);
        this.lastLines = lastLines;
    }

    /**
     * Reads newly created logged lines appended to log file.
     * @return collection of read lines. Collection is ordered, goes from oldest
     * most recent line.
     * @throws PalioException if there are some problems when accessing file
     */
    public synchronized List<String> readTail() throws PalioException {
        try {
            RandomAccessFile file = new RandomAccessFile(this.fileName, "r");
            try {
                long currentFileSize = file.length();
                LinkedList<String> logs = new LinkedList<String>();
                if ((this.lastPosition == -1) || (this.lastPosition > currentFileSize)) {
                    // length() == getFilePointer() means the end of file
                    long startPosition = currentFileSize;
                    while (logs.size() < this.lastLines) {
                        long endPosition = startPosition;
                        // 160 is just a magic number - first guess.
                        // Maybe some heuristics should be applied to eliminate
                        // following loop many times
                        long seekPosition = Math.max(0, endPosition - Math.max(160 * this.lastLines, 8192));
                        file.seek(seekPosition);
                        // skip the partial line, unless reading from the beginning of file
                        if (seekPosition > 0)
                            file.readLine();
                        if (file.getFilePointer() >= startPosition)
                            break;
                        startPosition = file.getFilePointer();
                        this.lastPosition = startPosition;
                        int whereToInsertInList = 0;
                        // TODO put only (this.lastLines - logs.size()) lines to logs
                        // some unread lines may be dropped from file, e.g.
                        // end position is 8000, start is 1999 and number of read
                        // lines is 21 - should at least second line be read as well?
                        // sometimes it will happen that 20 lines will be available only
                        // if a few times longer buffer will be read, eg. from 0 to end of file)
                        while (this.lastPosition < endPosition) {
                            logs.add(whereToInsertInList, file.readLine());
                            this.lastPosition = file.getFilePointer();
                            whereToInsertInList++;
                        }
                    }
                    // next call continues from the end of file
                    this.lastPosition = currentFileSize;
                } else {
                    // we read some new data here
                    file.seek(this.lastPosition);
                    if (currentFileSize == this.lastPosition)
                        // no new lines have been written
                        return logs;
                    while (this.lastPosition < currentFileSize) {
                        logs.addLast(file.readLine());
                        this.lastPosition = file.getFilePointer();
                    }
                } // of if
                for (int i = logs.size() - 1; i >= this.lastLines; i--) {
                    // too many lines read
                    logs.removeFirst();
                }
                return logs;
            } finally {
                file.close();
            }
        } catch (FileNotFoundException e) {
            this.lastPosition = 0;
            throw new PalioException("Log file does not exists", e);
        } catch (IOException e) {
            throw new PalioException("Log file access exception", e);
        }
    }

    /**
     * Returns collection of String[] elements.
     * Each array contains the logger name (without the instance prefix) twice.
     * @param instance  instance
     * @return collection of string arrays
     */
    public static Collection<String[]> getLoggers(String instance) {
        ArrayList<String[]> result = new ArrayList<String[]>();
        String prefix = (instance != null ? instance + '.' : "global.");
        Enumeration loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            Logger logger = (Logger) loggers.nextElement();
            // TODO will logger be passed to instance logger?
            if (logger.getName().startsWith(prefix)) {
                String loggerName = logger.getName().substring(prefix.length());
                String file = null;
                // TODO does any other FileAppender could be used?
                Enumeration appenders = logger.getAllAppenders();
                while (appenders.hasMoreElements()) {
                    Appender appender = (Appender) appenders.nextElement();
                    if (appender instanceof DailyRollingFileAppender) {
                        DailyRollingFileAppender daily = (DailyRollingFileAppender) appender;
                        file = daily.getFile();
                    }
                }
                if (file != null) {
                    // log file appender can be accessed
                    result.add(new String[]{loggerName, loggerName});
                }
            }
        }
        Collections.sort(result, loggerComparator);
        return result;
    }

    private static final Comparator<String[]> loggerComparator = new Comparator<String[]>() {
        public int compare(String[] o1, String[] o2) {
            return o1[0].compareTo(o2[0]);
        }
    };

    private static String getLoggerFile(String instance, String logger) {
        Logger namedLogger = Logger.getLogger((instance != null ? instance + '.' : "global.") + logger);
        Enumeration appenders = namedLogger.getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            if (appender instanceof DailyRollingFileAppender) {
                DailyRollingFileAppender daily = (DailyRollingFileAppender) appender;
                return daily.getFile();
            }
        }
        return null;
    }

    // TODO: dodać obsługę poziomu logowania i reconfigure()
}
