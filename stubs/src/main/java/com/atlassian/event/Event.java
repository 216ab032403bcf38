// Stand-in for the Bamboo host: the base of events, carrying their source.
package com.atlassian.event;

public abstract class Event {
    private final Object source;

    public Event(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
