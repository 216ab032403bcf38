// Stand-in for the Bamboo host: reads plan and environment variables of the in-memory Bamboo.
package com.atlassian.bamboo.variable;

import bamboohost.BambooData;
import com.atlassian.bamboo.chains.DefaultChain;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.plan.Plan;

import java.util.List;

public class VariableDefinitionManager {
    private final BambooData data;

    public VariableDefinitionManager(BambooData data) {
        this.data = data;
    }

    /** Copies, as a database read would give; changes are stored through the configuration service. */
    public List<VariableDefinition> getPlanVariables(Plan plan) {
        return copy(((DefaultChain) plan).variables);
    }

    public List<VariableDefinition> getDeploymentEnvironmentVariables(long environmentId) {
        return copy(new EnvironmentService(data).existing(environmentId).variables);
    }

    private static List<VariableDefinition> copy(List<VariableDefinition> variables) {
        return variables.stream().map(v -> new VariableDefinition(v.id, v.key, v.value)).toList();
    }
}
