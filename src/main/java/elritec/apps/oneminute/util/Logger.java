/*
 * Static wrappers over android.util.Log under one default tag, plus a tool that dumps recent
 * logcat output to a file. Varargs overloads join their arguments with commas, and debug prefixes
 * each message with the caller's file name and line, found by walking a fresh stack trace.
 * saveLogfile runs logcat as a child process, keeps its last 4096 lines and writes them to a
 * timestamped file under the app's external files directory.
 */
package elritec.apps.oneminute.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Logger {
	private final static String DEFAULT_TAG = "3minapp";
    private final static String MY_CLASS_NAME = Logger.class.getSimpleName();

    public static int info(Object... objs) {
		return Log.i(DEFAULT_TAG, appendAsString(objs));
	}

    /**
     * A single String argument picks this overload over the Object... one, so no trailing comma is
     * added.
     */
    public static int info(String msg) {
        return Log.i(DEFAULT_TAG, msg);
    }

    public static int verbose(String msg) {
        return Log.v(DEFAULT_TAG, msg);
    }

	public static int error(String msg) {
		return Log.e(DEFAULT_TAG, msg);
	}

	public static int error(String tag, String msg) {
		return Log.e(tag, msg);
	}

    public static int warn(String msg) {
        return Log.w(DEFAULT_TAG, msg);
    }

    public static int warn(Object... messages) {
        return Log.w(DEFAULT_TAG, appendAsString(messages));
    }

    public static int error(String tag, String msg, Throwable e) {
        return Log.e(tag, msg, e);
    }

    public static int error(String msg, Throwable e) {
        return error(DEFAULT_TAG, msg, e);
    }

    private static String toString(Throwable e) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		return writer.toString();
	}

    public static int debug(String msg) {
        // Each call builds a stack trace to find the caller, so it costs more than the other
        // levels.
        return Log.d(DEFAULT_TAG, calcFileNameAndLineNumberUsingException() + msg);
    }

    public static int debug(Object... objs) {
        return debug(appendAsString(objs));
    }

    public static int debugDeloperOnly(Object... objs) {
        return 0;
    }

    /**
     * Every element, the last included, is followed by a comma: ("a", 1, null) gives "a,1,null,".
     */
    private static String appendAsString(Object... objs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objs) {
            sb.append(o).append(',');
        }
        return sb.toString();
    }

    /**
     * like system.out.println, but enclose in log messages with separator and class location.
     */
    public static int debugWithSeparator(CharSequence separator, Object... objs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objs){
            // Each item is followed by a space and the separator: separator "|" with (1, 2) gives
            // "1 |2 |".
            sb.append(o).append(' ').append(separator);
        }
        return Logger.debug(sb.toString());
    }

    public static File saveLogfile(Context appContext) {
        return saveLogfile(appContext, null);
    }

    public static File saveLogfile(Context appContext, String preface) {
        // Asks for at most 4096 lines; the list comes back empty if logcat cannot be started.
        List<String> log = extractLogcat(4096);
        String fileName = "log-" + System.currentTimeMillis() + ".txt";
        File folder = appContext.getApplicationContext().getExternalFilesDir("logs");
        // Null when external storage is unavailable or the file cannot be created.
        File logfile = folder == null ? null : createFolderAndFile(folder, fileName);
        if (logfile == null) {
            return null;
        }

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(logfile));
            if (preface != null) {
                // No newline is written after the preface, so the first log line follows on the
                // same line unless the preface ends with one.
                writer.append(preface);
            }
            for (String line : log) {
                writer.append(line).append('\n');
            }
        } catch (IOException e) {
            // A write failure is only logged, and the possibly partial file is still returned.
            error("Failed to write log file", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {}
            }
        }
        debug("finish save log file");
        return logfile;
    }

    private static List<String> extractLogcat(int bufferNumber) {
        BufferedReader logcatReader = null;
        final LinkedList<String> logcatBuf = new LinkedList<String>();
        List<String> logcat = new ArrayList<String>();
        logcat.add("logcat");
        // -d makes logcat dump and exit, so readLine reaches the end of the stream instead of
        // waiting for new lines.
        logcat.add("-d");
        // -t limits the dump to the last N lines on FROYO and later; older versions dump
        // everything, and the loop below trims the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            logcat.add("-t");
            logcat.add(String.valueOf(bufferNumber));
        }
        logcat.add("-v");
        logcat.add("threadtime");
        // threadtime adds date, time, pid and tid to each line, and *:D keeps debug level and
        // above for every tag.
        logcat.add("*:D");

        try {
            Process process = Runtime.getRuntime().exec(logcat.toArray(new String[logcat.size()]));
            logcatReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024 * 8);
            String line;
            debug("Start retrieving logs");
            // keep only the last bufferNumber lines
            while ((line = logcatReader.readLine()) != null) {
                logcatBuf.add(line);
                if (logcatBuf.size() > bufferNumber) {
                    logcatBuf.remove(0);
                }
            }
        } catch (IOException e) {
            error("Error dumping logcat", e);
        } finally {
            if (logcatReader != null) {
                try {
                    logcatReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return logcatBuf;
    }

    //return file name and line number which aids debugging for log messages
    private static String calcFileNameAndLineNumberUsingException() {
        String fullTraceLog = null;
        Exception exception = new Exception();
        // skip this method's own frame and any frames from this class
        StackTraceElement[] elements = exception.getStackTrace();
        // Starts at 1 to skip this method's own frame; frames from any file whose name contains
        // "Logger" are skipped too, so the first frame left is the code that called the logger.
        for (int i = 1; i < elements.length; ++i) {
            String fileName = elements[i].getFileName();
            if (fileName != null && fileName.contains(MY_CLASS_NAME)) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            if (fileName != null && fileName.endsWith(".java")) {
                //get rid of .java
                sb.append(fileName.substring(0, fileName.length() - 5));
            } else {
                // Other file names are kept unchanged, so a null name shows as "null".
                sb.append(fileName);
            }
            sb.append(':').append(elements[i].getLineNumber()).append("] ");
            fullTraceLog = sb.toString();
            break;
        }
        return fullTraceLog != null ? fullTraceLog : "(unknown location)";
    }

    public static File createFolderAndFile(File folder, String fileName) {
        // The result of mkdirs is not checked; a missing folder surfaces as an IOException from
        // createNewFile.
        folder.mkdirs();
        File newFile = new File(folder, fileName);
        try {
            // Returns false without an error if the file already exists, and the File is returned
            // either way.
            newFile.createNewFile();
        } catch (IOException e) {
            error("Failed to create file " + fileName + " in " + folder.getAbsolutePath(), e);
            newFile = null;
        }
        return newFile;
    }
}
