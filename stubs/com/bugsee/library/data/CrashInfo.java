// Stand-in for the crash reporter SDK's crash info: a throwable as text for an internal log line.
package com.bugsee.library.data;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashInfo {
    public static String getForInternalLog(Throwable throwable, String source) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return source == null ? writer.toString() : source + ": " + writer;
    }
}
