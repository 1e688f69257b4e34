// Stand-in for the crash reporter SDK's internal event queue: events wait here (readable in events)
// instead of going out with a report.
package com.bugsee.library;

import com.bugsee.library.serverapi.data.event.InternalLogEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

public class EventQueue {
    public final ConcurrentLinkedQueue<InternalLogEvent> events = new ConcurrentLinkedQueue<>();

    public void a(InternalLogEvent event) {
        events.add(event);
    }
}
