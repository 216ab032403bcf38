// Stand-in for the Bamboo host: a task of a job or an environment.
package com.atlassian.bamboo.task;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskDefinitionImpl implements TaskDefinition {
    private long id;
    private String pluginKey;
    private String userDescription;
    private boolean enabled = true;
    private Map<String, String> configuration = new HashMap<>();
    private boolean finalising;
    private RootDirectorySelector rootDirectorySelector = new RootDirectorySelector();
    private List<TaskConditionConfig> conditions = new ArrayList<>();

    public TaskDefinitionImpl() {
    }

    public TaskDefinitionImpl(long id, String pluginKey, String userDescription, boolean enabled, Map<String, String> configuration) {
        this.id = id;
        this.pluginKey = pluginKey;
        this.userDescription = userDescription;
        this.enabled = enabled;
        this.configuration = new HashMap<>(configuration);
    }

    public TaskDefinitionImpl(long id, String pluginKey, String userDescription, boolean enabled, Map<String, String> configuration,
                              boolean finalising, RootDirectorySelector rootDirectorySelector) {
        this(id, pluginKey, userDescription, enabled, configuration);
        this.finalising = finalising;
        this.rootDirectorySelector = rootDirectorySelector;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public boolean isFinalising() {
        return finalising;
    }

    public void setFinalising(boolean finalising) {
        this.finalising = finalising;
    }

    public RootDirectorySelector getRootDirectorySelector() {
        return rootDirectorySelector;
    }

    public void setRootDirectorySelector(RootDirectorySelector rootDirectorySelector) {
        this.rootDirectorySelector = rootDirectorySelector;
    }

    public List<TaskConditionConfig> getConditions() {
        return conditions;
    }

    public void setConditions(List<TaskConditionConfig> conditions) {
        this.conditions = conditions;
    }

    @JsonSetter("conditions")
    public void setConditionConfigs(List<TaskConditionConfigImpl> conditions) {
        this.conditions = new ArrayList<>(conditions);
    }

    @Override
    public String toString() {
        return id + " " + pluginKey + " " + userDescription + " enabled=" + enabled + " " + configuration;
    }
}
