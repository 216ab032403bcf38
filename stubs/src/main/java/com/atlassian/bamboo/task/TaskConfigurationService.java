// Stand-in for the Bamboo host: the task configuration service (not called).
package com.atlassian.bamboo.task;

public class TaskConfigurationService {
}
