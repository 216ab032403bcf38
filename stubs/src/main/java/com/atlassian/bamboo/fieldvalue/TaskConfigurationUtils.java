// Stand-in for the Bamboo host: task id helpers.
package com.atlassian.bamboo.fieldvalue;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.List;

public final class TaskConfigurationUtils {
    private TaskConfigurationUtils() {
    }

    /** One past the largest id in the list. */
    public static long getUniqueId(List<TaskDefinition> tasks) {
        return tasks.stream().mapToLong(TaskDefinition::getId).max().orElse(0) + 1;
    }
}
