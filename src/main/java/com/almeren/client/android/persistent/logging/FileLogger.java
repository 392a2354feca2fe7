/*
 * Appends each accepted log call as one JSON line to a per-day file under the app's files
 * directory. Nothing is written until a context is assigned and the level passes the minimum. A
 * write failure is reported through the parent logger and does not propagate to the caller.
 */
package com.almeren.client.android.persistent.logging;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FileLogger extends BaseLogger {

    private final String className = FileLogger.class.getSimpleName();
    /**
     * Stays null until PlacedLogger.applySettings assigns it, so log calls before then are
     * dropped.
     */
    Context context = null;

    public FileLogger(int minLevel) {
        super(minLevel);
    }


    @Override
    public final void log(int level, String tag, String msg, Throwable t) {
        if (isLoggable(level) && this.context != null) {
            try {
                File dir = new File(this.context.getFilesDir() + "/pSDKlogs");
                if (!dir.exists())
                    dir.mkdir();

                Date date = new Date();
                // The file name uses the local date, so entries go to a new day-month-year.log
                // file whenever that date changes.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                String currentDate = sdf.format(date);

                sdf = new SimpleDateFormat("E MMM dd yyyy 'at' hh:mm:ss:SSS aaa", Locale.getDefault());
                String localTimeString = sdf.format(date);

                // Holds whole seconds since the epoch with a UTC suffix; a time of 5999 ms gives
                // "5UTC".
                String timeStampString = String.valueOf(date.getTime() / 1000) + "UTC";
                String fileName = currentDate + ".log";

                File log = new File(dir.getAbsolutePath() + File.separator + fileName);

                if (!log.exists()) {
                    log.createNewFile();
                }

                if (log.exists()) {

                    LogEntry.LogEntryData data = new LogEntry.LogEntryData();
                    data.localTime = localTimeString;
                    data.timestamp = timeStampString;

                    // Levels outside the six Android priorities stay "?".
                    String logLevel = "?";
                    switch (level) {
                        case Log.VERBOSE:
                            logLevel = "V";
                            break;
                        case Log.DEBUG:
                            logLevel = "D";
                            break;
                        case Log.INFO:
                            logLevel = "I";
                            break;
                        case Log.WARN:
                            logLevel = "W";
                            break;
                        case Log.ERROR:
                            logLevel = "E";
                            break;
                        case Log.ASSERT:
                            logLevel = "A";
                            break;
                    }

                    data.logLevel = logLevel;
                    data.context = "PlacedSDK";
                    // Stores the raw tag, not the prefixed one that callerTag builds.
                    data.callerClass = tag;
                    data.line = callerLine();
                    data.message = msg;
                    data.version = "5.3.0";
                    data.buildNumber = "5314";

                    LogEntry logEntry = new LogEntry(data);
                    // Opens the file in append mode and closes the stream after each entry; the
                    // bytes use the platform default charset.
                    try (OutputStream out = new FileOutputStream(log, true)) {
                        out.write(((new Gson()).toJson(logEntry) + "\n").getBytes());
                    }
                }
            } catch (Exception ex) {
                // Goes to BaseLogger.log, so the failure reaches the console only if ERROR passes
                // this logger's own minimum level.
                super.log(Log.ERROR, tag, "Error while logging into file : " + ex.getMessage(), null);
            }
        }
    }
}
