// Stand-in for the crash reporter SDK's log level; the values are Android's log priorities.
package com.bugsee.library.events;

public enum BugseeLogLevel {
    Info(4), Warning(5), Error(6);

    private final int intValue;

    BugseeLogLevel(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
