// Stand-in for the Bamboo host: a plan made of stages of jobs.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.repository.RepositoryDefinition;
import com.atlassian.bamboo.trigger.TriggerDefinition;

import java.util.List;

public interface Chain extends Plan {
    List<? extends ChainStage> getStages();

    List<TriggerDefinition> getTriggerDefinitions();

    List<RepositoryDefinition> getEffectiveRepositoryDefinitions();
}
