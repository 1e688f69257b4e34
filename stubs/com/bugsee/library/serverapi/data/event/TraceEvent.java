// Stand-in for the crash reporter SDK's trace event (only named as a type here).
package com.bugsee.library.serverapi.data.event;

public class TraceEvent {
}
