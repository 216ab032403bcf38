// Stand-in for the Bamboo host: a module adding a section to a plan's configuration.
package com.atlassian.bamboo.plan.configuration;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

public interface MiscellaneousPlanConfigurationPlugin {
    boolean isApplicableTo(ImmutablePlan plan);

    String getViewHtml(Plan plan);

    String getEditHtml(BuildConfiguration buildConfiguration, Plan plan);
}
