// Stand-in for the crash reporter SDK's server error.
package com.bugsee.library.serverapi.data;

public class Error {
    public int code;
    public String message;

    @Override
    public String toString() {
        return code + " " + message;
    }
}
