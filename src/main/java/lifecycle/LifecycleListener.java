/*
 * Callbacks for resume and pause, plus a map of trace events by key.
 */
package lifecycle;

import com.bugsee.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

public interface LifecycleListener {
    void resume();

    void pause();

    HashMap<String, TraceEvent> getTraces();
}
