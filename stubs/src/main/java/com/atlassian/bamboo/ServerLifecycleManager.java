// Stand-in for the Bamboo host: pauses and resumes the server; no builds run here, so a pause completes at once.
package com.atlassian.bamboo;

import bamboohost.BambooData;

public class ServerLifecycleManager {
    private final BambooData data;

    public ServerLifecycleManager(BambooData data) {
        this.data = data;
    }

    public void pauseServer() {
        data.serverState = ServerLifecycleState.PAUSED;
    }

    public void resumeServer() {
        data.serverState = ServerLifecycleState.RUNNING;
    }

    public ServerLifecycleState getServerLifecycleState() {
        return data.serverState;
    }
}
