// Stand-in for the Bamboo host: a trigger of a plan.
package com.atlassian.bamboo.trigger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TriggerDefinition {
    public long id;
    public String pluginKey;
    public String userDescription;
    public boolean enabled = true;
    public Map<String, String> configuration = new HashMap<>();
    public Map<String, String> triggerConditionsConfiguration = new HashMap<>();
    public Set<Long> repositoryIds = new HashSet<>();

    public String getPluginKey() {
        return pluginKey;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public Map<String, String> getTriggerConditionsConfiguration() {
        return triggerConditionsConfiguration;
    }
}
