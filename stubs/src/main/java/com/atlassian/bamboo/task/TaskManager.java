// Stand-in for the Bamboo host: recalculates the plug-in requirement a task puts on its job.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementSetImpl;
import com.atlassian.bamboo.v2.build.agent.capability.TypeOfMatch;

public class TaskManager {
    /** Replaces the requirement owned by the task with one for its plugin key. */
    public void calculateRequirementsForTaskDefinition(Job job, TaskDefinition task) {
        RequirementSetImpl requirements = (RequirementSetImpl) job.getRequirementSet();
        for (Requirement requirement : requirements.getRequirements().toArray(new Requirement[0])) {
            if (requirement.belongsToPlugin() && requirement.getOwnerId() == task.getId()) {
                requirements.removeRequirement(requirement);
            }
        }
        requirements.addRequirement(new RequirementImpl("system.builder." + task.getPluginKey(), ".*", true,
                TypeOfMatch.MATCHES, task.getPluginKey(), task.getId()));
    }
}
