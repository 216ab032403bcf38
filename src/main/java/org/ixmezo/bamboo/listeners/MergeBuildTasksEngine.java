package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.fieldvalue.TaskConfigurationUtils;
import com.atlassian.bamboo.task.TaskConditionConfig;
import com.atlassian.bamboo.task.TaskConditionConfigImpl;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskDefinitionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.ixmezo.bamboo.servlets.LoggingServlet;

/*
 * Generic merge tasks engine, used for various types of MergeBuildTasks
 */
public class MergeBuildTasksEngine {
	/**
	 * Only engine type 1 selects mergeClass1. Every other value, including CLASS_2_MERGE_ENGINE
	 * and the default 0, goes to mergeClass2.
	 */
	static final int CLASS_1_MERGE_ENGINE = 1;
	static final int CLASS_2_MERGE_ENGINE = 2;
	
	private int engineType = 0;

	public MergeBuildTasksEngine(int engineType) {
		this.engineType = engineType;
	}

	MergeHelpers helpers = new MergeHelpers();

	/**
	 * tasks is the destination job's current list and templateTasks is the template list. When
	 * stateStates is true, destination tasks matched by description keep their enabled flag.
	 */
	public List<TaskDefinition> merge(List<TaskDefinition> tasks, List<TaskDefinition> templateTasks, boolean stateStates) {
		if(engineType == CLASS_1_MERGE_ENGINE) {
			return mergeClass1(tasks, templateTasks, stateStates);			
		} else {
			return mergeClass2(tasks, templateTasks, stateStates);
		}
	}

	/**
	 * <p>Merge rules: </p>
	 * <ul>
	 * <li>keep only artifact download and checkout task from destination job</li>
	 * <li>remove all other tasks from destination job</li>
	 * <li>add tasks from template job to destination job</li>
	 * </ul>
	 * 
	 * @param tasks list of tasks to be configured
	 * @param templateTasks list of source tasks (did not calculate the OID yet)  
	 * @return new list of tasks 
	 */
	private List<TaskDefinition> mergeClass1(List<TaskDefinition> tasks, List<TaskDefinition> templateTasks, boolean stateStates) {
		List<TaskDefinition> newTasks = new LinkedList<TaskDefinition>();
		// When validation fails, the destination list is returned unchanged rather than an empty
		// or partial list.
		if(TaskDefinitionValidator.validate(templateTasks) == false) {
			LoggingServlet.warn("Template task list is not valid. Merge aborted !");
			return tasks;
		}
		
		// Keyed by user description, so a later destination task with the same description
		// overwrites the earlier flag. A null description is kept as a null key.
		HashMap<String, Boolean> stateCache = new HashMap<String, Boolean>();
		
		for(TaskDefinition t: tasks) {
			if(t.getPluginKey().contains("task.vcs.checkout") || t.getPluginKey().contains("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin")) {
				// checkout / artifact download tasks
				long taskId = TaskConfigurationUtils.getUniqueId(newTasks);
				TaskDefinition auxtask = new TaskDefinitionImpl(taskId, t.getPluginKey(), t.getUserDescription(), t.isEnabled(), t.getConfiguration(), t.isFinalising(), t.getRootDirectorySelector());					
				auxtask.setFinalising( t.isFinalising() );
				newTasks.add(auxtask);
			}
			stateCache.put(t.getUserDescription(), t.isEnabled());
		}

		// Template tasks other than checkout and artifact download are appended after the kept
		// destination tasks, in template order.
		for(TaskDefinition t: templateTasks) {
			if(t.getPluginKey().contains("task.vcs.checkout")) {
				// ignore, don't add checkout task
			} else if(t.getPluginKey().contains("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin")) {
				// ignore, don't add artifact download task
			} else {
				long taskId = TaskConfigurationUtils.getUniqueId(newTasks);
				boolean enabled = t.isEnabled();
				// The destination's enabled flag is used only for a non-empty description found in
				// the cache. Otherwise the template's flag stands.
				if(stateStates && t.getUserDescription() != null && t.getUserDescription().length()>0 && stateCache.get(t.getUserDescription())!=null) {
					enabled = stateCache.get(t.getUserDescription());
				}
				TaskDefinition auxtask = new TaskDefinitionImpl(taskId, t.getPluginKey(), t.getUserDescription(), enabled, t.getConfiguration(), t.isFinalising(), t.getRootDirectorySelector());		
				List<TaskConditionConfig> conditions = new ArrayList<TaskConditionConfig>();
				for(TaskConditionConfig x: t.getConditions()) {
					// Each condition is recreated from its plugin key and configuration instead of
					// reusing the template's condition objects.
					TaskConditionConfigImpl impl = new TaskConditionConfigImpl(x.getConditionPluginKey(), x.getConfiguration());
					LoggingServlet.warn("    adding condition for " + t.getUserDescription() );
					conditions.add(impl);
				}
				auxtask.setConditions(conditions);
				
				// locateTask falls back to auxtask itself. With no destination task of that
				// description, the filtered keys are copied from auxtask onto itself.
				auxtask = helpers.revertKeyFromOriginalTask(helpers.locateTask(tasks, t.getUserDescription(), auxtask), auxtask);	
				auxtask.setFinalising( t.isFinalising() );
				
				LoggingServlet.debug("Generated new task: " + auxtask.toString());
				newTasks.add(auxtask);
			}
		}

		return newTasks;
	}

	/**
	 * <p>Merge clearly means the following: </p>
	 * <ul>
	 * <li>If a checkout or artifact download task exists in the destination list, use its configuration</li>
	 * <li>Otherwise, use source configuration (entire task)</li>
	 * <li>Order is preserved (structure is preserved)</li>
	 * </ul>
	 * 
	 * @param tasks list of tasks to be configured
	 * @param templateTasks list of source tasks (did not calculate the OID yet)  
	 * @return new list of tasks 
	 */
	private List<TaskDefinition> mergeClass2(List<TaskDefinition> tasks, List<TaskDefinition> templateTasks, boolean stateStates) {
		// Unlike class 1, the result follows the template order only. Destination tasks whose
		// description is absent from the template are dropped.
		List<TaskDefinition> newTasks = new LinkedList<TaskDefinition>();
		if(TaskDefinitionValidator.validate(templateTasks) == false) {
			LoggingServlet.warn("Template task list is not valid. Merge aborted !");
			return tasks;
		}

		HashMap<String, Boolean> stateCache = new HashMap<String, Boolean>();
		
		for(TaskDefinition t: tasks) {
			// The "" prefix turns a null description into the key "null" instead of a null key.
			stateCache.put("" + t.getUserDescription(), t.isEnabled());
		}

		for(TaskDefinition t: templateTasks) {
			long taskId = TaskConfigurationUtils.getUniqueId(newTasks);

			// see if we can reuse the state below 
			boolean enabled = t.isEnabled();
			if(stateStates && t.getUserDescription() != null && t.getUserDescription().length()>0 && stateCache.get("" + t.getUserDescription())!=null) {
				// The guard above ensures a non-null description, so looking up without the prefix
				// hits the same key.
				enabled = stateCache.get(t.getUserDescription());
			}

			// decide how to generate final configuration
			// 1. checkout and artifact download task -> keep configuration
			// 2. other tasks keep latest version
			Map<String, String> configuration = t.getConfiguration();
			// A destination task matches on the same plugin key and a case-insensitively equal
			// description. For checkout and artifact download tasks, the last match supplies the
			// configuration. All other tasks keep the template configuration.
			for(TaskDefinition tt: tasks) {
				if(Objects.equals(tt.getPluginKey(), t.getPluginKey()) && ((""+t.getUserDescription()).equalsIgnoreCase("" + tt.getUserDescription() ))) {
					if(!t.getPluginKey().contains("task.vcs.checkout") && !t.getPluginKey().contains("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin")) {
						configuration = t.getConfiguration();
						continue;
					}
					configuration = tt.getConfiguration();
				}
			}

			// This constructor takes no finalising flag or root directory selector. Finalising is
			// copied separately below.
			TaskDefinition auxtask = new TaskDefinitionImpl(taskId, t.getPluginKey(), t.getUserDescription(), enabled, configuration);
			// Filtered keys from the matching destination task are applied after the configuration
			// is chosen, so they override template values.
			auxtask = helpers.revertKeyFromOriginalTask(helpers.locateTask(tasks, t.getUserDescription(), auxtask), auxtask);
			auxtask.setFinalising( t.isFinalising() );
						
			List<TaskConditionConfig> conditions = new ArrayList<TaskConditionConfig>();
			for(TaskConditionConfig x: t.getConditions()) {
				TaskConditionConfigImpl impl = new TaskConditionConfigImpl(x.getConditionPluginKey(), x.getConfiguration());
				LoggingServlet.warn("    adding condition for " + t.getUserDescription() );
				conditions.add(impl);
			}
			auxtask.setConditions(conditions);

			LoggingServlet.debug("Generated new task: " + auxtask.toString());
			newTasks.add(auxtask);
		}

		return newTasks;
	}
}
