// Stand-in for the crash reporter SDK's message author kind.
package com.bugsee.library.serverapi.data.feedback;

public enum MessageType {
    User, Developer
}
