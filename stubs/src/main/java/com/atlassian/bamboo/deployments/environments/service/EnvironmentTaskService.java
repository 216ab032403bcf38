// Stand-in for the Bamboo host: the tasks of an environment.
package com.atlassian.bamboo.deployments.environments.service;

import bamboohost.BambooData;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.bamboo.task.TaskModuleDescriptor;

import java.util.List;
import java.util.Map;

public class EnvironmentTaskService {
    private final BambooData data;
    private final EnvironmentService environments;

    public EnvironmentTaskService(BambooData data) {
        this.data = data;
        this.environments = new EnvironmentService(data);
    }

    public void deleteTask(long environmentId, long taskId) {
        List<TaskDefinitionImpl> tasks = environments.existing(environmentId).tasks;
        tasks.remove(tasks.get(indexOf(tasks, taskId)));
    }

    public TaskDefinition createTask(long environmentId, TaskModuleDescriptor taskDescriptor, String userDescription,
                                     boolean enabled, Map<String, String> configuration) {
        if (taskDescriptor == null) {
            throw new IllegalArgumentException("A task needs its task module");
        }
        Environment environment = environments.existing(environmentId);
        TaskDefinitionImpl task = new TaskDefinitionImpl(data.nextId(), taskDescriptor.getCompleteKey(), userDescription,
                enabled, configuration);
        environment.tasks.add(task);
        return task;
    }

    /**
     * Places the final bar: tasks up to and including afterId are not finalising, tasks from
     * beforeId on are. An id of 0 means there is no task on that side of the bar.
     */
    public void moveFinalBar(long environmentId, long afterId, long beforeId) {
        List<TaskDefinitionImpl> tasks = environments.existing(environmentId).tasks;
        int bar;
        if (beforeId != 0) {
            bar = indexOf(tasks, beforeId);
            if (afterId != 0 && indexOf(tasks, afterId) >= bar) {
                throw new IllegalArgumentException("Task " + afterId + " does not come before task " + beforeId);
            }
        } else if (afterId != 0) {
            bar = indexOf(tasks, afterId) + 1;
        } else {
            return;
        }
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).setFinalising(i >= bar);
        }
    }

    private static int indexOf(List<TaskDefinitionImpl> tasks, long taskId) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId() == taskId) {
                return i;
            }
        }
        throw new IllegalArgumentException("No task " + taskId);
    }
}
