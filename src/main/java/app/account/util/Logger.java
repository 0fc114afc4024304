package app.account.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The app's log: lines "yyyy-MM-dd HH:mm:ss LEVEL message", kept in memory and written to a file. */
public final class Logger {
    public static final List<String> lines = new ArrayList<>();
    public static File logFile;
    public static BufferedWriter writer;

    public static synchronized void init(Context context) {
        logFile = new File(context.getFilesDir(), "dalraria.log");
        try {
            writer = new BufferedWriter(new FileWriter(logFile, true));
        } catch (Exception ignored) {
        }
    }

    /** Starts a new log: drops the lines kept so far and the file. */
    public static synchronized void clear() {
        lines.clear();
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ignored) {
            }
            writer = null;
        }
        if (logFile != null) {
            logFile.delete();
        }
    }

    public static void debug(String msg) {
        write("DEBUG", msg);
    }

    public static void info(String msg) {
        write("INFO", msg);
    }

    public static void notice(String msg) {
        write("NOTICE", msg);
    }

    public static void warn(String msg) {
        write("WARN", msg);
    }

    public static void error(String msg) {
        write("ERROR", msg);
    }

    public static void success(String msg) {
        write("SUCCESS", msg);
    }

    public static synchronized void write(String level, String msg) {
        // a blank message still gets a word, so that every line splits into time, level and message
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + level + " "
                + (msg == null || msg.trim().isEmpty() ? "(empty)" : msg);
        lines.add(line);
        if (writer != null) {
            try {
                writer.write(line.replace('\n', ' ') + "\n");
            } catch (Exception ignored) {
            }
        }
    }

    public static synchronized List<String> getLogs() {
        return new ArrayList<>(lines);
    }

    /** Reads the log file again, e.g. after the agent or a task wrote to it. */
    public static synchronized List<String> reloadLogs() {
        flush();
        if (logFile != null && logFile.exists()) {
            try {
                List<String> read = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
                lines.clear();
                lines.addAll(read);
            } catch (Exception e) {
                write("ERROR", "reading the log failed: " + e);
            }
        }
        return getLogs();
    }

    public static synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (Exception ignored) {
            }
        }
    }
}
