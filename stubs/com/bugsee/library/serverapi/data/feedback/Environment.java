// Stand-in for the crash reporter SDK's device environment sent with a message.
package com.bugsee.library.serverapi.data.feedback;

public class Environment {
    public String bundle_id;
    public String os_version;
    public String device;
}
