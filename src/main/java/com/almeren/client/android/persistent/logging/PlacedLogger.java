/*
 * Formats log calls and hands them to Timber, which passes each one to the three planted trees:
 * BaseLogger for the console, FileLogger and ListenerLogger. Minimum levels are persisted through
 * SdkSettings and pushed into the trees by applySettings, which also gives FileLogger its context.
 * Until then every level is Integer.MAX_VALUE, so the trees drop all output. Most entry points
 * swallow RuntimeException, and wtf deliberately throws in test mode.
 */
package com.almeren.client.android.persistent.logging;

import android.content.Context;
import android.util.Log;

import com.almeren.client.android.SdkSettings;

import timber.log.Timber;

/**
 * Routes log messages to three outputs: the console, a log file and a client {@link LogListener}, each with its own
 * minimum level.
 */
public final class PlacedLogger {

    /**
     * Cached copies of the persisted levels; the getters return them as last applied and do not
     * read SdkSettings again.
     */
    private static int fileLevel = Integer.MAX_VALUE;
    private static int consoleLevel = Integer.MAX_VALUE;
    private static int clientLevel = Integer.MAX_VALUE;

    /**
     * Logs a message at debug level.
     *
     * @param tag     Tag
     * @param message Log message
     */
    public static void debug(final String tag, final Object message) {

        logInternal(Log.DEBUG, tag, null, message);
    }

    /**
     * Logs a message at warning level.
     *
     * @param tag Tag per component
     * @param message Log message
     */
    public static void warn(final String tag, final String message) {

        logInternal(Log.WARN, tag, null, message);
    }

    /**
     * Logs a message at info level.
     *
     * @param tag Tag per component
     * @param message Informative message
     */
    public static void info(final String tag, final String message) {

    logInternal(Log.INFO, tag, null, message);
    }

    /**
     * Logs at debug level and swallows RuntimeException.
     */
    public static void debugQuiet(final String tag, final String message) {

        try {
            logInternal(Log.DEBUG, tag, null, message);
        } catch (RuntimeException ignored) {

        }
    }

    public static void error(final String tag, final Object message, final Throwable t) {

        logQuietly(tag, t, message);
    }

    /**
     * The extra exception object is formatted as a second message, so a Throwable there is
     * expanded into its stack trace in the text, separately from t.
     */
    public static void errorPair(final String tag, final Object message, final Object exception, final Throwable t) {

        logQuietly(tag, t, message, exception);
    }

    private static void logQuietly(String tag, Throwable t, Object... messages) {

        try {
            logError(tag, t, messages);
        } catch (RuntimeException ignored) {

        }
    }

    public static void applySettings(final Context context) {
        consoleLevel = SdkSettings.getConsoleLogLevel(context);
        fileLevel = SdkSettings.getFileLogLevel(context);
        clientLevel = SdkSettings.getClientLogLevel(context);

        // Planting happens before the loop, so newly planted trees also receive the levels and
        // context set below.
        ensureLoggers();

        for (final Timber.Tree log : Timber.forest()) {
            // FileLogger and ListenerLogger are subclasses of BaseLogger, so they must be tested
            // first or they would receive the console level.
            if (FileLogger.class.isInstance(log)) {
                ((FileLogger) log).minLevel = fileLevel;
                ((FileLogger) log).context = context;
            } else if (ListenerLogger.class.isInstance(log)) {
                ((ListenerLogger) log).minLevel = clientLevel;
            } else if (BaseLogger.class.isInstance(log)) {
                ((BaseLogger) log).minLevel = consoleLevel;
            }
        }

        info("PlacedAgent", new Object[]{"Logging settings has been updated. Console:" + String.valueOf(consoleLevel) + " File:" + String.valueOf(fileLevel) + " Client:" + String.valueOf(clientLevel)});
    }

    public static void setConsoleLevel(final int level, Context context) {
        SdkSettings.setConsoleLogLevel(context, level);
        // Stores the new value and then reloads all three levels, so any other level changed in
        // SdkSettings is applied at the same time.
        applySettings(context);
    }

    public static int getConsoleLevel() {
        return consoleLevel;
    }

    public static void setFileLevel(final int level, Context context) {
        SdkSettings.setFileLogLevel(context, level);
        applySettings(context);
    }

    public static int getFileLevel() {
        return fileLevel;
    }

    public static void setClientLevel(final int level, Context context) {
        SdkSettings.setClientLogLevel(context, level);
        applySettings(context);
    }

    public static int getClientLevel() {
        return clientLevel;
    }


    /**
     * Sets the listener on every ListenerLogger in the forest, and passing null stops client
     * output. If this runs before applySettings, the trees it plants start at Integer.MAX_VALUE
     * and drop everything until settings are applied.
     */
    public static void setListener(final LogListener listener) {
        ensureLoggers();
        for (final Timber.Tree log : Timber.forest()) {
            if (ListenerLogger.class.isInstance(log)) {
                ((ListenerLogger) log).listener = listener;
            }
        }
    }

    private static void ensureLoggers() {
        // The three loggers are added only when Timber.forest() is empty, so repeated calls add no
        // duplicates.
        if (Timber.forest().isEmpty()) {
            Timber.plant(new BaseLogger(consoleLevel));
            Timber.plant(new FileLogger(fileLevel));
            Timber.plant(new ListenerLogger(clientLevel));
        }
    }

    private static String logError(final String tag, final Throwable t, final Object... messages) {
        return logInternal(Log.ERROR, tag, t, messages);
    }

    private static String logInternal(int logLevel, final String tag, final Throwable t, final Object... messages) {
        String formattedMessage = "";
        try {
            formattedMessage = formatMessage(false, messages);
            // Timber.tag applies only to the next log call, so it must come right before
            // Timber.log.
            Timber.tag(tag);
            Timber.log(logLevel, t, formattedMessage);
        } catch (Exception exception) {
            // Fall back to standard output when the logging library fails
            if (logLevel >= fileLevel) {
                formattedMessage = formatMessage(true, messages);
                // This runs only when Timber failed. For example, WARN (5) gives index 3 and the
                // letter "W".
                int levelIndex = logLevel - 2;
                String levelLetter = "VDIWE".substring(levelIndex, levelIndex + 1);
                System.out.format("LOG %s: %s: %s\n", levelLetter, tag, formattedMessage);
            }
        }

        return formattedMessage;
    }

    private static String formatMessage(final boolean forceFlatMessage, final Object... messages) {

        // For messages ("a", null, 3) the result is "a  3": each value is followed by a space,
        // null adds nothing, and only the outer ends are trimmed.
        if (messages == null || messages.length == 0) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        for (final Object message : messages) {
            // Unless flat output is forced, a Throwable is written as a newline and its stack
            // trace, followed by its toString.
            if (!forceFlatMessage && message instanceof Throwable) {
                builder.append('\n');
                builder.append(Log.getStackTraceString((Throwable) message));
            }
            builder.append(message == null ? "" : message);
            builder.append(' ');
        }
        return builder.toString().trim();
    }

    public static void wtf(final String tag, String... messages) {

        // Outside test mode the caller's tag is replaced by "PlacedAgent" and the message is only
        // logged at ERROR. In test mode the given tag is kept and the same text is thrown.
        String message = logError(!SdkSettings.testMode ? "PlacedAgent" : tag, null, (Object[]) messages);
        if (SdkSettings.testMode) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * A call with several objects, such as a text and an Intent, resolves to this overload and the
     * objects are joined with spaces.
     */
    public static void debug(final String tag, final Object... messages) {

        try {

            logInternal(Log.DEBUG,tag,null,messages);
        } catch (RuntimeException ignored) {

        }
    }

    public static void info(final String tag, final Object... messages) {

        try {

            logInternal(Log.INFO,tag,null,messages);
        } catch (RuntimeException ignored) {

        }
    }

    public static void warn(final String tag, final Object... messages) {

        try {
            logInternal(Log.WARN,tag,null,messages);
        } catch (RuntimeException ignored) {

        }

    }

    public static void verbose(final String tag, final Object... messages) {

        try {
            logInternal(Log.VERBOSE,tag,null,messages);
        } catch (RuntimeException ignored) {

        }
    }
}
