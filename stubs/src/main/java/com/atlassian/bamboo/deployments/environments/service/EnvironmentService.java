// Stand-in for the Bamboo host: environments, their notifications and configuration state.
package com.atlassian.bamboo.deployments.environments.service;

import bamboohost.BambooData;
import com.atlassian.bamboo.deployments.environments.ConfigurationState;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.exception.WebValidationException;
import com.atlassian.bamboo.notification.NotificationRule;
import com.atlassian.bamboo.notification.NotificationSet;

public class EnvironmentService {
    private final BambooData data;

    public EnvironmentService(BambooData data) {
        this.data = data;
    }

    public Environment getEnvironment(long environmentId) {
        for (DeploymentProject project : data.deploymentProjects) {
            for (Environment environment : project.getEnvironments()) {
                if (environment.getId() == environmentId) {
                    return environment;
                }
            }
        }
        return null;
    }

    public NotificationSet getNotificationSet(long environmentId) {
        return new NotificationSet(existing(environmentId).notifications);
    }

    public void addNotification(long environmentId, NotificationRule rule) throws WebValidationException {
        Environment environment = getEnvironment(environmentId);
        if (environment == null) {
            throw new WebValidationException("No environment " + environmentId);
        }
        if (environment.notifications.contains(rule)) {
            throw new WebValidationException("The environment already has the notification " + rule);
        }
        environment.notifications.add(rule);
    }

    public void updateEnvironmentConfigurationState(long environmentId, ConfigurationState state) {
        existing(environmentId).configurationState = state;
    }

    /** The environment with that id; an unknown id is a caller's error. */
    public Environment existing(long environmentId) {
        Environment environment = getEnvironment(environmentId);
        if (environment == null) {
            throw new IllegalArgumentException("No environment " + environmentId);
        }
        return environment;
    }
}
