// Stand-in for the Bamboo host: a top-level plan, bound from the data file.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.DefaultJob;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.TopLevelPlan;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
import com.atlassian.bamboo.repository.RepositoryDefinition;
import com.atlassian.bamboo.trigger.TriggerDefinition;
import com.atlassian.bamboo.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultChain implements TopLevelPlan, ImmutableTopLevelPlan {
    public String key;
    public String name;
    public List<VariableDefinition> variables = new ArrayList<>();
    public List<RepositoryDefinition> repositories = new ArrayList<>();
    public List<TriggerDefinition> triggers = new ArrayList<>();
    private final BuildDefinition buildDefinition = new BuildDefinition();
    private final List<DefaultChainStage> stages = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PlanKey getPlanKey() {
        return new PlanKey(key);
    }

    public BuildDefinition getBuildDefinition() {
        return buildDefinition;
    }

    public void setCustomConfiguration(Map<String, String> customConfiguration) {
        buildDefinition.getCustomConfiguration().putAll(customConfiguration);
    }

    public List<DefaultChainStage> getStages() {
        return stages;
    }

    public void setStages(List<DefaultChainStage> stages) {
        this.stages.addAll(stages);
        getAllJobs().forEach(job -> job.setParent(this));
    }

    public List<DefaultChainStage> getAllStages() {
        return stages;
    }

    public List<DefaultJob> getAllJobs() {
        List<DefaultJob> jobs = new ArrayList<>();
        stages.forEach(stage -> jobs.addAll(stage.jobs));
        return jobs;
    }

    public List<TriggerDefinition> getTriggerDefinitions() {
        return new ArrayList<>(triggers);
    }

    public List<RepositoryDefinition> getEffectiveRepositoryDefinitions() {
        return repositories;
    }
}
