// Stand-in for the crash reporter SDK's native utilities: the clock ticks per second come from
// getconf CLK_TCK; null when that can't be read.
package com.bugsee.library.encode.mediacodec;

import java.io.IOException;

public class VideoUtilities {
    public static Long a() {
        try {
            Process process = new ProcessBuilder("getconf", "CLK_TCK").start();
            return Long.parseLong(new String(process.getInputStream().readAllBytes()).trim());
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
