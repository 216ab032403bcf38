// Stand-in for the Bamboo host: a deployment environment, bound from the data file.
package com.atlassian.bamboo.deployments.environments;

import com.atlassian.bamboo.notification.NotificationRule;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.bamboo.v2.build.requirement.RequirementDetails;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class Environment {
    public long id;
    public String name;
    /** Set when the owning project's environments are bound. */
    @JsonIgnore
    public long deploymentProjectId;
    public List<VariableDefinition> variables = new ArrayList<>();
    public List<TaskDefinitionImpl> tasks = new ArrayList<>();
    public List<RequirementDetails> requirements = new ArrayList<>();
    public List<NotificationRule> notifications = new ArrayList<>();
    public List<AclEntry> permissions = new ArrayList<>();
    public ConfigurationState configurationState = ConfigurationState.CREATED;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public long getDeploymentProjectId() {
        return deploymentProjectId;
    }

    /** Copies of the current tasks, as a database read gives: callers walk and change them while the store changes. */
    @JsonIgnore
    public List<TaskDefinition> getTaskDefinitions() {
        List<TaskDefinition> copies = new ArrayList<>();
        for (TaskDefinitionImpl t : tasks) {
            TaskDefinitionImpl copy = new TaskDefinitionImpl(t.getId(), t.getPluginKey(), t.getUserDescription(), t.isEnabled(),
                    t.getConfiguration(), t.isFinalising(), t.getRootDirectorySelector());
            copy.setConditions(new ArrayList<>(t.getConditions()));
            copies.add(copy);
        }
        return copies;
    }

    /** One permission entry: a user (or, with group, a group) granted or denied a permission name. */
    public static class AclEntry {
        public String sid;
        public boolean group;
        public String permission;
        public boolean granting = true;
    }
}
