// Stand-in for the crash reporter SDK's task error: a message and the reason it failed.
package com.bugsee.library;

import android.os.DeadSystemException;

import java.net.ConnectException;
import java.net.UnknownHostException;

public class d_2 extends Exception {
    public enum a_2 {
        NetworkUnavailable, DeadSystem;

        /** The reason of an error; null when it is none of these. */
        public static a_2 a(Throwable error) {
            if (error instanceof d_2) {
                return ((d_2) error).reason;
            }
            if (error instanceof ConnectException || error instanceof UnknownHostException) {
                return NetworkUnavailable;
            }
            return error instanceof DeadSystemException ? DeadSystem : null;
        }
    }

    private a_2 reason;

    public d_2(String message) {
        super(message);
    }

    public d_2 a(a_2 reason) {
        this.reason = reason;
        return this;
    }
}
