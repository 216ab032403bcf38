// Stand-in for the Bamboo host: the artifact definitions of the jobs in the in-memory Bamboo.
package com.atlassian.bamboo.plan.artifact;

import bamboohost.BambooData;
import com.atlassian.bamboo.build.DefaultJob;
import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.plan.Plan;

import java.util.Collection;
import java.util.List;

public class ArtifactDefinitionManager {
    private final BambooData data;

    public ArtifactDefinitionManager(BambooData data) {
        this.data = data;
    }

    public List<ArtifactDefinition> findArtifactDefinitionsByPlan(Plan plan) {
        return ((Job) plan).getArtifactDefinitions();
    }

    public ArtifactDefinition findArtifactDefinition(Plan plan, String name) {
        return findArtifactDefinitionsByPlan(plan).stream().filter(a -> a.getName().equals(name)).findFirst().orElse(null);
    }

    public void removeArtifactDefinition(ArtifactDefinition artifactDefinition) {
        ((DefaultJob) artifactDefinition.getProducerJob()).artifacts().remove(artifactDefinition);
    }

    public void removeArtifactDefinitionsByPlan(Plan plan) {
        ((DefaultJob) plan).artifacts().clear();
    }

    public void saveArtifactDefinitions(Collection<ArtifactDefinition> artifactDefinitions) {
        for (ArtifactDefinition artifact : artifactDefinitions) {
            List<ArtifactDefinition> stored = ((DefaultJob) artifact.getProducerJob()).artifacts();
            if (!stored.contains(artifact)) {
                ((ArtifactDefinitionImpl) artifact).setId(data.nextId());
                stored.add(artifact);
            }
        }
    }

    /** True when no other job artifact of the producer's chain has the same name. */
    public boolean isArtifactDefinitionNameUniqueInChain(ArtifactDefinition artifactDefinition) {
        for (Job job : artifactDefinition.getProducerJob().getParent().getStages().stream()
                .flatMap(stage -> stage.getJobs().stream()).toList()) {
            for (ArtifactDefinition other : job.getArtifactDefinitions()) {
                if (other != artifactDefinition && other.getName().equals(artifactDefinition.getName())) {
                    return false;
                }
            }
        }
        return true;
    }
}
