// Stand-in for the crash reporter SDK's message sender.
package com.bugsee.library.serverapi.data.feedback;

public class User {
    public String email;
}
