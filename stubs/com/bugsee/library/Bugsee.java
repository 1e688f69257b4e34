// Stand-in for the crash reporter SDK's entry point: launch keeps the application, app token and
// options in the SDK core (c_2) that the support code reads.
package com.bugsee.library;

import android.app.Application;

import java.util.HashMap;

public class Bugsee {
    public static void launch(Application application, String appToken, HashMap<String, Object> options) {
        c_2.v().launch(application, appToken, options);
    }
}
