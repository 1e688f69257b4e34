// Stand-in for the crash reporter SDK's message the user writes.
package com.bugsee.library.serverapi.data.feedback;

public class InitialMessage {
    public String text;
}
