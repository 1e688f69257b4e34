// Stand-in for the crash reporter SDK's core: what launch was given, the network state, the internal
// event queue, the scheduler and the session preferences.
package com.bugsee.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.bugsee.library.data.CompositeVideoInfo;
import com.bugsee.library.serverapi.data.feedback.Environment;
import com.bugsee.library.serverapi.data.network.NetworkStatus;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class c_2 {
    private static final c_2 instance = new c_2();

    private final EventQueue queue = new EventQueue();
    private volatile SessionPreferences preferences = new SessionPreferences();
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "sdk-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Context context;
    private volatile String appToken;
    private volatile HashMap<String, Object> options = new HashMap<>();

    public static c_2 v() {
        return instance;
    }

    void launch(Context context, String appToken, HashMap<String, Object> options) {
        // Preferences (the feedback session among them) belong to one app token.
        if (!appToken.equals(this.appToken)) {
            preferences = new SessionPreferences();
        }
        this.context = context;
        this.appToken = appToken;
        this.options = options;
    }

    public String appToken() {
        return appToken;
    }

    /** The launched application, null before launch. */
    public Context i() {
        return context;
    }

    /** True while the SDK is not launched. */
    public boolean Y() {
        return context == null;
    }

    public CompositeVideoInfo n() {
        return context == null ? null : new CompositeVideoInfo(context.getPackageName());
    }

    public EventQueue r() {
        return queue;
    }

    public NetworkStatus y() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() ? NetworkStatus.Reachable : NetworkStatus.NotReachable;
    }

    public ScheduledThreadPoolExecutor G() {
        return executor;
    }

    public SessionPreferences B() {
        return preferences;
    }

    public Environment a(Context context) {
        Environment environment = new Environment();
        environment.bundle_id = context.getPackageName();
        environment.os_version = Build.VERSION.RELEASE;
        environment.device = Build.MODEL;
        return environment;
    }

    /** The user's email from the launch options ("Email"), if one was given. */
    public String q() {
        return (String) options.get("Email");
    }
}
