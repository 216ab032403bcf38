// Stand-in for the Bamboo host: a job, bound from the data file.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.chains.Chain;
import com.atlassian.bamboo.docker.DockerPipelineConfiguration;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinition;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionImpl;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementSet;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementSetImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultJob implements Job, ImmutableJob {
    public String key;
    public String name;
    private BuildDefinition buildDefinition = new BuildDefinition();
    private RequirementSet requirementSet = new RequirementSetImpl();
    private final List<ArtifactDefinition> artifacts = new ArrayList<>();
    private Chain parent;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getBuildKey() {
        return key.substring(key.lastIndexOf('-') + 1);
    }

    public PlanKey getPlanKey() {
        return new PlanKey(key);
    }

    public BuildDefinition getBuildDefinition() {
        return buildDefinition;
    }

    public void setBuildDefinition(BuildDefinition buildDefinition) {
        this.buildDefinition = buildDefinition;
    }

    public Chain getParent() {
        return parent;
    }

    public void setParent(Chain parent) {
        this.parent = parent;
    }

    public RequirementSet getRequirementSet() {
        return requirementSet;
    }

    public void setRequirementSet(RequirementSet requirementSet) {
        this.requirementSet = requirementSet;
    }

    /** The stored definitions; the artifact manager hands out copies of this list. */
    public List<ArtifactDefinition> artifacts() {
        return artifacts;
    }

    public List<ArtifactDefinition> getArtifactDefinitions() {
        return new ArrayList<>(artifacts);
    }

    public void setCustomConfiguration(Map<String, String> customConfiguration) {
        buildDefinition.getCustomConfiguration().putAll(customConfiguration);
    }

    public void setTasks(List<TaskDefinitionImpl> tasks) {
        buildDefinition.setTaskDefinitions(new ArrayList<>(tasks));
    }

    public void setRequirements(List<RequirementImpl> requirements) {
        requirements.forEach(((RequirementSetImpl) requirementSet)::addRequirement);
    }

    public void setArtifacts(List<ArtifactDefinitionImpl> artifacts) {
        for (ArtifactDefinitionImpl artifact : artifacts) {
            artifact.setProducerJob(this);
            this.artifacts.add(artifact);
        }
    }

    public void setDocker(DockerPipelineConfiguration docker) {
        buildDefinition.getDockerPipelineConfiguration().setEnabled(docker.isEnabled());
        buildDefinition.getDockerPipelineConfiguration().setImage(docker.getImage());
        buildDefinition.getDockerPipelineConfiguration().setDataVolumes(docker.getDataVolumes());
    }
}
