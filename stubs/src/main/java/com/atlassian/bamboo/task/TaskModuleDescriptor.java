// Stand-in for the Bamboo host: the module of a task plug-in.
package com.atlassian.bamboo.task;

import com.atlassian.plugin.ModuleDescriptor;

public class TaskModuleDescriptor extends ModuleDescriptor<Object> {
    public TaskModuleDescriptor(String completeKey) {
        super(completeKey);
    }
}
