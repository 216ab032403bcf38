/*
 * Event carrying only a source object, which is stored both in the parent Event and in a private
 * field.
 */
package org.ixmezo.bamboo.events;

import com.atlassian.event.Event;

public class BuildReplicationEvent extends Event {

    private final Object source;

    public BuildReplicationEvent(Object source) {
        super(source);
        this.source = source;
    }

}
