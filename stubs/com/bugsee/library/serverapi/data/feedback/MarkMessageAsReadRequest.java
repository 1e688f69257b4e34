// Stand-in for the crash reporter SDK's request that marks messages read.
package com.bugsee.library.serverapi.data.feedback;

import java.util.ArrayList;

public class MarkMessageAsReadRequest {
    public ArrayList<String> ids;
}
