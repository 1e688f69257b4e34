// Stand-in for the crash reporter SDK's log event of the SDK itself.
package com.bugsee.library.serverapi.data.event;

public class InternalLogEvent extends LogEvent {
}
