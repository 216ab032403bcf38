// Stand-in for the Bamboo host: the trigger plug-in modules.
package com.atlassian.bamboo.trigger;

public class TriggerTypeManager {
    public TriggerModuleDescriptor getTriggerDescriptor(String pluginKey) {
        return new TriggerModuleDescriptor(pluginKey);
    }
}
