// Stand-in for the crash reporter SDK's request that adds a feedback message.
package com.bugsee.library.serverapi.data.feedback;

public class AddMessageRequest {
    public Environment environment;
    public User user;
    public InitialMessage message;
}
