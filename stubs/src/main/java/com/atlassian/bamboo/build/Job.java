// Stand-in for the Bamboo host: a job of a chain.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.chains.Chain;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinition;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementSet;

import java.util.List;

public interface Job extends Plan {
    Chain getParent();

    String getBuildKey();

    RequirementSet getRequirementSet();

    void setRequirementSet(RequirementSet requirementSet);

    List<ArtifactDefinition> getArtifactDefinitions();
}
