// Stand-in for the Bamboo host: creates, updates and deletes variables of the in-memory Bamboo.
package com.atlassian.bamboo.variable;

import bamboohost.BambooData;
import com.atlassian.bamboo.chains.DefaultChain;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.plan.Plan;

import java.util.ArrayList;
import java.util.List;

public class VariableConfigurationService {
    private final BambooData data;

    public VariableConfigurationService(BambooData data) {
        this.data = data;
    }

    public VariableDefinition createPlanVariable(Plan plan, String key, String value) {
        return create(((DefaultChain) plan).variables, key, value);
    }

    public VariableDefinition createVariableForEnvironment(long environmentId, String key, String value) {
        return create(new EnvironmentService(data).existing(environmentId).variables, key, value);
    }

    private VariableDefinition create(List<VariableDefinition> variables, String key, String value) {
        if (variables.stream().anyMatch(v -> v.key.equals(key))) {
            throw new IllegalArgumentException("Variable " + key + " already exists");
        }
        VariableDefinition variable = new VariableDefinition(data.nextId(), key, value);
        variables.add(variable);
        return variable;
    }

    public void updateVariableDefinition(VariableDefinition variable, String oldValue) {
        for (List<VariableDefinition> variables : allVariables()) {
            variables.stream().filter(v -> v.id == variable.id).forEach(v -> v.value = variable.value);
        }
    }

    public void deleteVariableDefinition(VariableDefinition variable) {
        for (List<VariableDefinition> variables : allVariables()) {
            variables.removeIf(v -> v.id == variable.id);
        }
    }

    private List<List<VariableDefinition>> allVariables() {
        List<List<VariableDefinition>> all = new ArrayList<>();
        data.plans.forEach(plan -> all.add(plan.variables));
        data.deploymentProjects.forEach(project -> project.getEnvironments().forEach(e -> all.add(e.variables)));
        return all;
    }
}
