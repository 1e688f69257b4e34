// Stand-in for tor-android's TorService, the Tor daemon run as a bound Android service. On creation
// it reads its torrc (getTorrc): the SOCKSPort line gives socksPort, and the first Bridge (when
// UseBridges is 1), MiddleNodes and ExitNodes lines give the hops of the circuit it builds once its
// controller has set the events it wants; it then reports the circuit (CIRC ... BUILT) and
// STATUS_CLIENT NOTICE CIRCUIT_ESTABLISHED on its control connection. Nothing is carried.
package org.torproject.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.freehaven.tor.control.TorControlConnection;

public class TorService extends Service {
    private volatile TorControlConnection torControlConnection;
    private volatile int socksPort = -1;
    private final List<String> hops = new ArrayList<>();

    public class LocalBinder extends Binder {
        public TorService getService() {
            return TorService.this;
        }
    }

    public static File getTorrc(Context context) {
        return new File(context.getDir("TorService", Context.MODE_PRIVATE), "torrc");
    }

    public TorControlConnection getTorControlConnection() {
        return torControlConnection;
    }

    public int getSocksPort() {
        return socksPort;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(this::startDaemon).start();
    }

    private void startDaemon() {
        List<String> lines;
        try {
            lines = Files.readAllLines(getTorrc(this).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("tor: no torrc", e);
        }
        Map<String, String> first = new HashMap<>();
        for (String line : lines) {
            String[] option = line.split(" ", 2);
            if (option.length == 2) first.putIfAbsent(option[0], option[1]);
        }
        if ("1".equals(first.get("UseBridges"))) hops.add(first.get("Bridge"));
        if (first.containsKey("MiddleNodes")) hops.add(first.get("MiddleNodes"));
        if (first.containsKey("ExitNodes")) hops.add(first.get("ExitNodes"));
        String socks = first.get("SOCKSPort");
        int port = Integer.parseInt(socks.substring(socks.lastIndexOf(':') + 1));
        torControlConnection = new TorControlConnection(this::buildCircuit);
        socksPort = port;
    }

    private void buildCircuit() {
        torControlConnection.event("CIRC", "1 BUILT " + String.join(",", hops));
        torControlConnection.event("STATUS_CLIENT", "NOTICE CIRCUIT_ESTABLISHED");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }
}
