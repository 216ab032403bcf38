// Stand-in for the Bamboo host: how far an environment's configuration has got.
package com.atlassian.bamboo.deployments.environments;

public enum ConfigurationState {
    CREATED, TASKED
}
