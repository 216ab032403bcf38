// Stand-in for the Bamboo host: the event that the server has started.
package com.atlassian.bamboo.event;

import com.atlassian.event.Event;

public class ServerStartedEvent extends Event {
    public ServerStartedEvent(Object source) {
        super(source);
    }
}
