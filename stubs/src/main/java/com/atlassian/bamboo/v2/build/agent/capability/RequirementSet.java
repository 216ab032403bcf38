// Stand-in for the Bamboo host: the requirements of a job.
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.Set;

public interface RequirementSet {
    Set<Requirement> getRequirements();
}
