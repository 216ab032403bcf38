package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.List;
import java.util.Map;

/**
 * Implement a series of merging helper functionality.
 * 
 */
public class MergeHelpers {
	private BandanaManager bandanaManager;
	private String filter;
	
	/**
	 * Returns the first case-insensitive description match, else defaultv. Every task in the list
	 * needs a non-null description, since equalsIgnoreCase is called on it.
	 */
	public TaskDefinition locateTask(List<TaskDefinition> tasks, String description, TaskDefinition defaultv) {
		for(TaskDefinition t: tasks) {
			if(t.getUserDescription().equalsIgnoreCase(description)) {
				return t;
			}
		}
		return defaultv;
	}

	/**
	 * Revert config keys from original task into a new task
	 * 
	 * @param origTask original task to extract keys from
	 * @param newTask the new task which must be configured 
	 * @return the resulted task object
	 */
	public TaskDefinition revertKeyFromOriginalTask(TaskDefinition origTask, TaskDefinition newTask) {
		// An empty filter copies nothing. The filter is a regular expression that must match the
		// whole key: "repo\\..*" copies "repo.url" but not "my.repo.url".
		if(getFilter().length()>0) {
    		// update configuration
			for(String key:origTask.getConfiguration().keySet()) {		    					
    			if(key.matches(getFilter())) {		    					
        			newTask.getConfiguration().put(key, origTask.getConfiguration().get(key));
    			}
    		}    					
		}
		return newTask;
	}

	/**
	 * Revert config keys from one config into another config and return the new config
	 * 
	 * @param origConfig original configuration to extract values from
	 * @param newConfig new configuration where additional values must be set
	 * @return the updated new configuration
	 */
	public Map<String, String> revertKeyFromOriginalConfig(Map<String, String> origConfig, Map<String, String> newConfig) {
		// Same filter rule as above, applied directly to maps. Keys absent from origConfig leave
		// newConfig untouched.
		if(getFilter().length()>0) {
    		// update configuration
			for(String key:origConfig.keySet()) {		    					
    			if(key.matches(getFilter())) {		    					
        			newConfig.put(key, origConfig.get(key));
    			}
    		}    					
		}
		return newConfig;
	}

	public String getFilter() {
		// Read from the global Bandana context on every call, so a changed filter applies on the
		// next merge.
		filter = getValueAsString("org.ixmezo.filter");
		if(filter==null) {
			filter="";
		}
		return filter;
	}
	
	public String getValueAsString(String key) {
		Object value = this.getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
		// A missing value becomes "". A stored value that is not a String fails the cast.
		if(value == null) {
			return "";
		}
		
		return (String) value;
	}
	
	public BandanaManager getBandanaManager() {
        // Looked up from the container on each call; the bandanaManager field is not used for
        // this.
        return (BandanaManager) ContainerManager.getComponent("bandanaManager");
	}
}
