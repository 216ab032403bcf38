// Stand-in for the Bamboo host: the requirements of a job.
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.LinkedHashSet;
import java.util.Set;

public class RequirementSetImpl implements RequirementSet {
    private final Set<Requirement> requirements = new LinkedHashSet<>();

    public Set<Requirement> getRequirements() {
        return requirements;
    }

    public void addRequirement(Requirement requirement) {
        requirements.add(requirement);
    }

    public void removeRequirement(Requirement requirement) {
        requirements.remove(requirement);
    }
}
