/*
 * Event that triggers deployment replication; as an EnvironmentEvent it reports an environment id
 * taken from its source when that source is an Environment.
 */
package org.ixmezo.bamboo.events;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.events.EnvironmentEvent;
import com.atlassian.event.Event;

public class DeployReplicationEvent extends Event implements EnvironmentEvent {

    private final Object source;

    public DeployReplicationEvent(Object source) {
        super(source);
        this.source = source;
    }

    @Override
    public long getEnvironmentId() {
        if (source instanceof Environment) {
            return ((Environment) source).getId();
        }
        // Any other source reports id 0.
        return 0;
    }
}
