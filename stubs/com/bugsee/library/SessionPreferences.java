// Stand-in for the crash reporter SDK's preferences: the feedback session, the loaded flag and the
// last sync time, kept in memory.
package com.bugsee.library;

import com.bugsee.library.serverapi.data.CreateSessionResponse;

public class SessionPreferences {
    private volatile CreateSessionResponse session;
    private volatile boolean loaded;
    private volatile long lastSyncTime;

    public CreateSessionResponse B() {
        return session;
    }

    public void a(CreateSessionResponse session) {
        this.session = session;
    }

    public boolean y() {
        return loaded;
    }

    public void e(boolean loaded) {
        this.loaded = loaded;
    }

    public long n() {
        return lastSyncTime;
    }

    public void c(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
