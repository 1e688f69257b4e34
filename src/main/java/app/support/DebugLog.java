/*
 * Writes diagnostics to Logcat when the static enabled flag is set. Warnings, errors and, on
 * request, info messages also become internal log events. Each event carries the bundle id, or
 * "unknown" when no info is available, and a "tag: msg" message, and is passed to c_2.v().r().a.
 * Debug output stays local only.
 */
package app.support;

import android.util.Log;

import com.bugsee.library.c_2;
import com.bugsee.library.data.CompositeVideoInfo;
import com.bugsee.library.data.CrashInfo;
import com.bugsee.library.events.BugseeLogLevel;
import com.bugsee.library.serverapi.data.event.InternalLogEvent;
import com.bugsee.library.serverapi.data.event.LogEvent;
import com.bugsee.library.util.StringUtils;

import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public class DebugLog {
    /**
     * Controls only Logcat output; events are still sent while it is false.
     */
    public static boolean enabled = false;
    private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    /**
     * Always logs locally through logInfo, and sends an Info-level event only when updateServer is
     * true.
     */
    public static void logInternal(String tag, String msg, boolean updateServer) {
        logInfo(tag, msg);

        if (updateServer) {
            CompositeVideoInfo info = c_2.v().n();
            LogEvent logEvent = new InternalLogEvent()
                    .withBundleId(info == null ? "unknown" : info.getBundleId())
                    .withSource(LogEvent.LogSource.Internal)
                    .withLevel(BugseeLogLevel.Info.getIntValue())
                    .withMessage(StringUtils.formatWithDefaultLocale("{0}: {1}", tag, msg));
            c_2.v().r().a((InternalLogEvent) logEvent);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * Unlike logInfo, a warning is always sent as an event, whatever the value of enabled.
     */
    public static void logWarning(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }

        CompositeVideoInfo info = c_2.v().n();
        LogEvent logEvent = new InternalLogEvent()
                .withBundleId(info == null ? "unknown" : info.getBundleId())
                .withSource(LogEvent.LogSource.Internal)
                .withLevel(BugseeLogLevel.Warning.getIntValue())
                .withMessage(StringUtils.formatWithDefaultLocale("{0}: {1}", tag, msg));
        c_2.v().r().a((InternalLogEvent) logEvent);
    }

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static InternalLogEvent logError(String tag, String msg, Throwable throwable) {
        return logErrorWithSource(tag, msg, throwable, null);
    }

    /**
     * Returns the event it sent, or null when the throwable is an UnknownHostException or when
     * building or sending fails with an Exception or OutOfMemoryError; those failures are not
     * rethrown.
     */
    public static InternalLogEvent logErrorWithSource(String tag, String msg, Throwable throwable, String throwableSource) {
        LogEvent logEvent;

        try {
            if (enabled) {
                if (throwable == null) {
                    Log.e(tag, msg);
                } else {
                    Log.e(tag, msg, throwable);
                }
            }

            if (throwable instanceof UnknownHostException) { // do not send such error to the server
                return null;
            }

            String logMessage;
            if (throwable == null) {
                logMessage = StringUtils.formatWithDefaultLocale("{0}: {1}", tag, msg);
            } else {
                // With a throwable, the message gets a description from
                // CrashInfo.getForInternalLog, which also receives the optional source.
                logMessage = StringUtils.formatWithDefaultLocale("{0}: {1}. Throwable: {2}", tag, msg, CrashInfo.getForInternalLog(throwable, throwableSource));
            }

            CompositeVideoInfo info = c_2.v().n();
            logEvent = new InternalLogEvent()
                    .withBundleId(info == null ? "unknown" : info.getBundleId())
                    .withSource(LogEvent.LogSource.Internal)
                    .withLevel(BugseeLogLevel.Error.getIntValue())
                    .withMessage(logMessage);
            c_2.v().r().a((InternalLogEvent) logEvent);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }

        return (InternalLogEvent) logEvent;
    }
}
