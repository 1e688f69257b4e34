// Stand-in for the crash reporter SDK's feedback message as the server holds it.
package com.bugsee.library.serverapi.data.feedback;

public class ReceivedMessage {
    public enum Status { Unread, Read }

    public String _id;
    public MessageType type;
    public String text;
    public long received_on;
    public Status status;
    public User created_by;
    public Environment environment;
    public boolean isSynthetic;
}
