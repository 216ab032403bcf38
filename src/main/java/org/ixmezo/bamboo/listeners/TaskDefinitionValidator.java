/*
 * Checks a task list for blank and repeated user descriptions and logs a warning for each one
 * found. It returns true whatever it finds, so problems are reported only through the log.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.HashSet;
import java.util.List;

import org.ixmezo.bamboo.servlets.LoggingServlet;

/**
 * 
 * <p>Generic task validation, so far only reports empty and duplicate descriptions</p>
 * 
 *
 */
public class TaskDefinitionValidator {

	public static boolean validate(List<TaskDefinition> tasks) {
		HashSet<String> descriptions = new HashSet<String>();
		for(TaskDefinition t: tasks) {
			if(t.getUserDescription() == null || t.getUserDescription().trim().length()==0) {
				LoggingServlet.warn("Encountered empty task description: " + t.toString());				
			} else
			if(descriptions.contains(t.getUserDescription())) {
				LoggingServlet.warn("Encountered duplicate task description: " + t.toString());
			} else
			{
				descriptions.add(t.getUserDescription());
			}
		}
		return true;
	}

}
