package cn;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The process log. Arguments.handle opens it as <log path>/<logfile=> once apm.ini is read; until
 * then, and for programs started without an ini file, lines go to standard output, which a parent
 * program's TaskHandler copies into its own log.
 */
public class Log {
    private static final String EXTENSION = ".log";
    /**
     * Used when no logfile= is given.
     */
    private static String filename = "background";
    private static FileWriter writer = null;

    /**
     * Opens the log file named by logfile= under Config.getLogPath(). Config must have been read.
     */
    static void open(String logfile) {
        if (logfile != null && logfile.length() > 0) {
            // A trailing ".log" is stripped, so "x.log" does not become "x.log.log", and
            // getFilename gives a base name for child suffixes.
            filename = logfile.endsWith(EXTENSION) ? logfile.substring(0, logfile.length() - EXTENSION.length()) : logfile;
        }
        try {
            // Appends to an existing log. getLogPath() is used as a plain prefix, so it needs its
            // trailing separator.
            writer = new FileWriter(Config.getLogPath() + filename + EXTENSION, true);
        } catch (IOException e) {
            // Later lines go to standard output.
            writer = null;
            log("Opening log file " + Config.getLogPath() + filename + EXTENSION + " failed; logging to standard output.");
            logException(e);
        }
    }

    /**
     * The log's name without extension, to which child programs append "_RTR.log", "_content.log" ...
     */
    public static String getFilename() {
        return filename;
    }

    public static synchronized void log(String message) {
        // A new SimpleDateFormat on each call, as that class is not thread-safe.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message + System.lineSeparator();
        if (writer == null) {
            System.out.print(line);
            return;
        }
        try {
            writer.write(line);
            // Flushing every line keeps the file complete if the process ends abruptly.
            writer.flush();
        } catch (IOException e) {
            // When the file cannot be written, the line still reaches standard output.
            System.out.print(line);
        }
    }

    public static void logException(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        log("EXCEPTION " + trace);
    }

    /**
     * True when apm.ini's log.background.level asks for debug lines.
     */
    public static boolean isDebug() {
        // Debug lines need an open log file; they never go to standard output.
        return writer != null && Config.isDebugLogOn();
    }

    public static void debug(String message) {
        if (isDebug()) {
            log("DEBUG " + message);
        }
    }

    public static synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                System.out.println("Closing log file failed: " + e.getMessage());
            }
            // Lines logged after close go to standard output.
            writer = null;
        }
    }
}
