// Stand-in for the crash reporter SDK's transport: the Retrofit client of the feedback server (base URL
// from the system property feedback.server.url, a loopback address) and the feedback session it opens.
package com.bugsee.library.send;

import android.os.AsyncTask;

import com.bugsee.library.c_2;
import com.bugsee.library.serverapi.BugseeService;
import com.bugsee.library.serverapi.data.CreateSessionResponse;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class b_2 {
    private static final b_2 instance = new b_2();

    private SessionTask sessionTask;

    public static b_2 f() {
        return instance;
    }

    /** The app token the SDK was launched with. */
    public String c() {
        return c_2.v().appToken();
    }

    public Retrofit d() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("feedback.server.url", "http://127.0.0.1:52324/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /** The task that opens the session; a new one starts when there is no session and none is opening. */
    public synchronized AsyncTask<?, ?, ?> e() {
        if (sessionTask == null || (sessionTask.done && c_2.v().B().B() == null)) {
            sessionTask = new SessionTask();
            sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return sessionTask;
    }

    /** Busy while a session is being opened. */
    public synchronized boolean j() {
        return sessionTask != null && !sessionTask.done;
    }

    private class SessionTask extends AsyncTask<Void, Void, Void> {
        volatile boolean done;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Response<CreateSessionResponse> response = d().create(BugseeService.class).createSession(c()).execute();
                c_2.v().B().a(response.isSuccessful() ? response.body() : null);
            } catch (Exception e) {
                c_2.v().B().a(null);
            } finally {
                done = true;
            }
            return null;
        }
    }
}
