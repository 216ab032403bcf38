// Stand-in for the Bamboo host: a condition of a task.
package com.atlassian.bamboo.task;

import java.util.Map;

public interface TaskConditionConfig {
    String getConditionPluginKey();

    Map<String, String> getConfiguration();
}
