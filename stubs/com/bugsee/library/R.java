// Stand-in for the crash reporter SDK's resource ids; its strings live in the app's res (merged as
// an Android build merges a library's resources).
package com.bugsee.library;

public final class R {
    public static final class string {
        public static final int bugsee_feedback_default_greeting = pro.fendetor.android.R.string.feedback_default_greeting;
    }
}
