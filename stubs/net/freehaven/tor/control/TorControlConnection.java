// Stand-in for jtorctl's TorControlConnection to the Tor daemon stand-in (org.torproject.jni.TorService):
// the daemon's events of the kinds set with setEvents go to every registered listener. The daemon is
// told once the events are set (onEventsSet), as the controller that owns it is then ready.
package net.freehaven.tor.control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TorControlConnection {
    private final List<RawEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<String> events = new ArrayList<>();
    private final Runnable onEventsSet;

    public TorControlConnection(Runnable onEventsSet) {
        this.onEventsSet = onEventsSet;
    }

    public void addRawEventListener(RawEventListener listener) {
        listeners.add(listener);
    }

    public void setEvents(List<String> events) {
        this.events = new ArrayList<>(events);
        new Thread(onEventsSet).start();
    }

    public void event(String keyword, String data) {
        if (!events.contains(keyword)) return;
        for (RawEventListener listener : listeners) listener.onEvent(keyword, data);
    }
}
