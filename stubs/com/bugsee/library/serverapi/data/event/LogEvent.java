// Stand-in for the crash reporter SDK's log event.
package com.bugsee.library.serverapi.data.event;

public class LogEvent {
    public enum LogSource { Internal }

    public String bundleId;
    public LogSource source;
    public int level;
    public String message;

    public LogEvent withBundleId(String bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    public LogEvent withSource(LogSource source) {
        this.source = source;
        return this;
    }

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }
}
