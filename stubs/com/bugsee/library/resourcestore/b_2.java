// Stand-in for the crash reporter SDK's resource store: the initial feedback messages it holds.
package com.bugsee.library.resourcestore;

import com.bugsee.library.serverapi.data.feedback.InitialMessage;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private final ArrayList<InitialMessage> initialMessages;

    public b_2(List<InitialMessage> initialMessages) {
        this.initialMessages = new ArrayList<>(initialMessages);
    }

    public ArrayList<InitialMessage> k() {
        return initialMessages;
    }
}
