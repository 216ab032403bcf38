// Stand-in for the Bamboo host: the requirements of an environment.
package com.atlassian.bamboo.deployments.environments.requirement;

import bamboohost.BambooData;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.exception.WebValidationException;
import com.atlassian.bamboo.v2.build.agent.capability.TypeOfMatch;
import com.atlassian.bamboo.v2.build.requirement.RequirementDetails;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentRequirementService {
    private final BambooData data;
    private final EnvironmentService environments;

    public EnvironmentRequirementService(BambooData data) {
        this.data = data;
        this.environments = new EnvironmentService(data);
    }

    public List<RequirementDetails> getRequirementsForEnvironment(long environmentId) throws WebValidationException {
        return new ArrayList<>(environment(environmentId).requirements);
    }

    public void removeRequirement(long environmentId, long requirementId) throws WebValidationException {
        if (!environment(environmentId).requirements.removeIf(r -> r.getId() == requirementId)) {
            throw new WebValidationException("No requirement " + requirementId + " on environment " + environmentId);
        }
    }

    public void addRequirement(long environmentId, String key, TypeOfMatch typeOfMatch, String matchValue)
            throws WebValidationException {
        Environment environment = environment(environmentId);
        if (StringUtils.isBlank(key) || typeOfMatch == null) {
            throw new WebValidationException("A requirement needs a key and a type of match");
        }
        if (environment.requirements.stream().anyMatch(r -> r.getKey().equals(key))) {
            throw new WebValidationException("The environment already has a requirement for " + key);
        }
        RequirementDetails requirement = new RequirementDetails();
        requirement.id = data.nextId();
        requirement.key = key;
        requirement.typeOfMatch = typeOfMatch;
        requirement.matchValue = matchValue;
        environment.requirements.add(requirement);
    }

    private Environment environment(long environmentId) throws WebValidationException {
        Environment environment = environments.getEnvironment(environmentId);
        if (environment == null) {
            throw new WebValidationException("No environment " + environmentId);
        }
        return environment;
    }
}
