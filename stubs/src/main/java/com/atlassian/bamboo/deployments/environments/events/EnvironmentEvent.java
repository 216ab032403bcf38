// Stand-in for the Bamboo host: an event about a deployment environment.
package com.atlassian.bamboo.deployments.environments.events;

public interface EnvironmentEvent {
    long getEnvironmentId();
}
