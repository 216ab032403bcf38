// Stand-in for the Bamboo host: the server's lifecycle state.
package com.atlassian.bamboo;

public enum ServerLifecycleState {
    RUNNING, PAUSING, PAUSED
}
