// Stand-in for the Bamboo host: saves build definitions into the in-memory Bamboo.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanManager;

/**
 * Chains take only the custom configuration, unlike Bamboo, which saves the whole definition.
 */
public class BuildDefinitionManager {
    private final PlanManager planManager;

    public BuildDefinitionManager(PlanManager planManager) {
        this.planManager = planManager;
    }

    public void savePlanAndDefinition(Plan plan, BuildDefinition buildDefinition) {
        if (plan instanceof DefaultJob) {
            ((DefaultJob) plan).setBuildDefinition(buildDefinition);
        } else if (plan.getBuildDefinition() != buildDefinition) {
            plan.getBuildDefinition().getCustomConfiguration().clear();
            plan.getBuildDefinition().getCustomConfiguration().putAll(buildDefinition.getCustomConfiguration());
        }
        planManager.savePlan(plan);
    }
}
