// Stand-in for the Bamboo host: a plan's or job's build definition.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.docker.DockerPipelineConfiguration;
import com.atlassian.bamboo.task.TaskDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildDefinition {
    private Map<String, String> customConfiguration = new HashMap<>();
    private List<TaskDefinition> taskDefinitions = new ArrayList<>();
    private DockerPipelineConfiguration dockerPipelineConfiguration = new DockerPipelineConfiguration();

    public Map<String, String> getCustomConfiguration() {
        return customConfiguration;
    }

    public List<TaskDefinition> getTaskDefinitions() {
        return taskDefinitions;
    }

    public void setTaskDefinitions(List<TaskDefinition> taskDefinitions) {
        this.taskDefinitions = new ArrayList<>(taskDefinitions);
    }

    public DockerPipelineConfiguration getDockerPipelineConfiguration() {
        return dockerPipelineConfiguration;
    }
}
