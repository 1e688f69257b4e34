// Stand-in for the crash reporter SDK's network state.
package com.bugsee.library.serverapi.data.network;

public enum NetworkStatus {
    NotReachable, Reachable
}
