// Stand-in for the crash reporter SDK's answer to an added feedback message.
package com.bugsee.library.serverapi.data.feedback;

import com.bugsee.library.serverapi.data.Error;

public class AddMessageResponse {
    public boolean ok;
    public Error error;
    public ReceivedMessage result;
}
