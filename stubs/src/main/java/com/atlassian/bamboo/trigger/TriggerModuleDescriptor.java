// Stand-in for the Bamboo host: the module of a trigger plug-in.
package com.atlassian.bamboo.trigger;

import com.atlassian.plugin.ModuleDescriptor;

public class TriggerModuleDescriptor extends ModuleDescriptor<Object> {
    public TriggerModuleDescriptor(String completeKey) {
        super(completeKey);
    }
}
