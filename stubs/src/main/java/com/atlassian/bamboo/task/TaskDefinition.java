// Stand-in for the Bamboo host: a task of a job or an environment.
package com.atlassian.bamboo.task;

import java.util.List;
import java.util.Map;

public interface TaskDefinition {
    long getId();

    String getPluginKey();

    String getUserDescription();

    boolean isEnabled();

    Map<String, String> getConfiguration();

    boolean isFinalising();

    void setFinalising(boolean finalising);

    RootDirectorySelector getRootDirectorySelector();

    void setRootDirectorySelector(RootDirectorySelector rootDirectorySelector);

    List<TaskConditionConfig> getConditions();

    void setConditions(List<TaskConditionConfig> conditions);
}
