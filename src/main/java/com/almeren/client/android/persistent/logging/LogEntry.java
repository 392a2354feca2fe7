/*
 * Holds one file log record that FileLogger serializes with Gson. The SerializedName values fix
 * the JSON keys, so renaming a field does not change the output.
 */
package com.almeren.client.android.persistent.logging;

import com.google.gson.annotations.SerializedName;

final class LogEntry {
    @SerializedName("timestamp")
    String timestamp;
    @SerializedName("localTime")
    String localTime;
    @SerializedName("logLevel")
    String logLevel;
    @SerializedName("context")
    String context;
    /**
     * Written under the key "class", which is a reserved word and cannot be a Java field name.
     */
    @SerializedName("class")
    String callerClass;
    @SerializedName("line")
    String line;
    @SerializedName("message")
    String message;
    @SerializedName("version")
    String version;
    @SerializedName("buildNumber")
    String buildNumber;

    public LogEntry(LogEntryData data) {
        this.timestamp = data.timestamp;
        this.localTime = data.localTime;
        this.logLevel = data.logLevel;
        this.context = data.context;
        this.callerClass = data.callerClass;
        this.line = data.line;
        this.message = data.message;
        this.version = data.version;
        this.buildNumber = data.buildNumber;
    }

    /**
     * Mutable holder that is filled one field at a time and then copied, field by field, into a
     * LogEntry by the constructor.
     */
    public static final class LogEntryData {
        String timestamp;
        String localTime;
        String logLevel;
        String context;
        String callerClass;
        String line;
        String message;
        String version;
        String buildNumber;
    }
}
