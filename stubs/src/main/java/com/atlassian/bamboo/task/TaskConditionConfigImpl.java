// Stand-in for the Bamboo host: a condition of a task.
package com.atlassian.bamboo.task;

import java.util.HashMap;
import java.util.Map;

public class TaskConditionConfigImpl implements TaskConditionConfig {
    private String conditionPluginKey;
    private Map<String, String> configuration = new HashMap<>();

    public TaskConditionConfigImpl() {
    }

    public TaskConditionConfigImpl(String conditionPluginKey, Map<String, String> configuration) {
        this.conditionPluginKey = conditionPluginKey;
        this.configuration = new HashMap<>(configuration);
    }

    public String getConditionPluginKey() {
        return conditionPluginKey;
    }

    public void setConditionPluginKey(String conditionPluginKey) {
        this.conditionPluginKey = conditionPluginKey;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
}
