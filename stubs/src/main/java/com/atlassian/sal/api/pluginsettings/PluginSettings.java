// Stand-in for the Bamboo host: a plug-in settings store over a map.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;

public class PluginSettings {
    private final Map<String, Object> values;

    public PluginSettings(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        return values.put(key, value);
    }
}
