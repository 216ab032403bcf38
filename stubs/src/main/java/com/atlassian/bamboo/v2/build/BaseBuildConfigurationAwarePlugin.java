// Stand-in for the Bamboo host: the base of plan configuration modules; the host hands in the module with init.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.atlassian.plugin.ModuleDescriptor;

import java.util.Map;

public abstract class BaseBuildConfigurationAwarePlugin {
    protected ModuleDescriptor<?> moduleDescriptor;

    public void init(ModuleDescriptor<?> moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    /** Hook for subclasses; the caller's context already holds all the view needs. */
    protected void populateContextForView(Map<String, Object> context, Plan plan) {
    }

    /** Hook for subclasses; the caller's context already holds all the edit form needs. */
    protected void populateContextForEdit(Map<String, Object> context, BuildConfiguration buildConfiguration, Plan plan) {
    }
}
