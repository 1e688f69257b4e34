// Stand-in for the crash reporter SDK's recording info; only the app's bundle id is kept.
package com.bugsee.library.data;

public class CompositeVideoInfo {
    private final String bundleId;

    public CompositeVideoInfo(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getBundleId() {
        return bundleId;
    }
}
