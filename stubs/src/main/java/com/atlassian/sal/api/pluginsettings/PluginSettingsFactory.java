// Stand-in for the Bamboo host: hands out the global plug-in settings kept in the data.
package com.atlassian.sal.api.pluginsettings;

import bamboohost.BambooData;

public class PluginSettingsFactory {
    private final BambooData data;

    public PluginSettingsFactory(BambooData data) {
        this.data = data;
    }

    public PluginSettings createGlobalSettings() {
        return new PluginSettings(data.pluginSettings);
    }
}
