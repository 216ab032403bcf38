// Stand-in for the Bamboo host: the deployment projects of the in-memory Bamboo.
package com.atlassian.bamboo.deployments.projects.service;

import bamboohost.BambooData;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;

import java.util.ArrayList;
import java.util.List;

public class DeploymentProjectService {
    private final BambooData data;

    public DeploymentProjectService(BambooData data) {
        this.data = data;
    }

    public List<DeploymentProject> getAllDeploymentProjects() {
        return new ArrayList<>(data.deploymentProjects);
    }

    public DeploymentProject getDeploymentProject(long id) {
        return data.deploymentProjects.stream().filter(p -> p.getId() == id).findFirst().orElse(null);
    }
}
