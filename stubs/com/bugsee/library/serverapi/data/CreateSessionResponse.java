// Stand-in for the crash reporter SDK's session answer.
package com.bugsee.library.serverapi.data;

public class CreateSessionResponse {
    public Result result;

    public static class Result {
        public String access_token;
        public boolean isInvalid;
    }
}
