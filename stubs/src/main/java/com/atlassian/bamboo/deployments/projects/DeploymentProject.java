// Stand-in for the Bamboo host: a deployment project with its environments, bound from the data file.
package com.atlassian.bamboo.deployments.projects;

import com.atlassian.bamboo.deployments.environments.Environment;

import java.util.ArrayList;
import java.util.List;

public class DeploymentProject {
    private long id;
    private String name;
    private List<Environment> environments = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        environments.forEach(e -> e.deploymentProjectId = id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Environment> getEnvironments() {
        return environments;
    }

    public void setEnvironments(List<Environment> environments) {
        this.environments = environments;
        environments.forEach(e -> e.deploymentProjectId = id);
    }
}
