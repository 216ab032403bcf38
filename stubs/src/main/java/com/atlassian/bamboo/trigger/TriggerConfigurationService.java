// Stand-in for the Bamboo host: creates triggers on the plans of the in-memory Bamboo.
package com.atlassian.bamboo.trigger;

import bamboohost.BambooData;
import com.atlassian.bamboo.chains.DefaultChain;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TriggerConfigurationService {
    private final BambooData data;
    private final PlanManager planManager;

    public TriggerConfigurationService(BambooData data, PlanManager planManager) {
        this.data = data;
        this.planManager = planManager;
    }

    public TriggerDefinition createTrigger(PlanKey planKey, TriggerModuleDescriptor descriptor, String description, boolean enabled,
                                           Set<Long> repositoryIds, Map<String, String> configuration, Map<String, String> conditions) {
        TriggerDefinition trigger = new TriggerDefinition();
        trigger.id = data.nextId();
        trigger.pluginKey = descriptor.getCompleteKey();
        trigger.userDescription = description;
        trigger.enabled = enabled;
        trigger.repositoryIds = new HashSet<>(repositoryIds);
        trigger.configuration = new HashMap<>(configuration);
        trigger.triggerConditionsConfiguration = new HashMap<>(conditions);
        ((DefaultChain) planManager.getPlanByKey(planKey)).triggers.add(trigger);
        return trigger;
    }
}
