// Stand-in for the crash reporter SDK's answer with feedback messages.
package com.bugsee.library.serverapi.data.feedback;

import com.bugsee.library.serverapi.data.Error;

import java.util.ArrayList;

public class GetMessagesResponse {
    public boolean ok;
    public Error error;
    public Data result;

    public static class Data {
        public ArrayList<ReceivedMessage> messages = new ArrayList<>();
        public String greeting;
    }
}
