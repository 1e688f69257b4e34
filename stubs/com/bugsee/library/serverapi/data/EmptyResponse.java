// Stand-in for the crash reporter SDK's server answer without a result.
package com.bugsee.library.serverapi.data;

public class EmptyResponse {
    public boolean ok;
    public Error error;
}
