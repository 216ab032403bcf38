// Stand-in for the Bamboo host: the enabled plug-in modules; every task plugin key is an enabled task module.
package com.atlassian.plugin;

import com.atlassian.bamboo.task.TaskModuleDescriptor;

public class PluginAccessor {
    public ModuleDescriptor<?> getEnabledPluginModule(String completeKey) {
        return completeKey.contains(":") ? new TaskModuleDescriptor(completeKey) : null;
    }
}
