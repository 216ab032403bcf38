/*
 * Adds to the clone job's parent plan each variable of the template's plan whose key the clone's
 * plan lacks, using the template's value. Existing variables keep their values.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionManager;

import java.util.List;

import org.ixmezo.bamboo.servlets.LoggingServlet;

public class VariableMergingEngine {
	public static void mergeBuildVariables(Job template, Job clone, VariableDefinitionManager variableDefinitionManager, VariableConfigurationService variableConfigurationService) {
		List<VariableDefinition> templateVars = variableDefinitionManager.getPlanVariables(template.getParent());
		List<VariableDefinition> cloneVars = variableDefinitionManager.getPlanVariables(clone.getParent());
		
		for(VariableDefinition v: templateVars) {
			boolean found = false;
			for(VariableDefinition cv: cloneVars) {
				// Keys are compared case-sensitively, so "Version" and "version" are different
				// variables here.
				if(v.getKey().equals(cv.getKey())) {
					found=true;
				}
			}
			if(found==false) {
				LoggingServlet.warn("Create variable: " + v.getKey() );
				variableConfigurationService.createPlanVariable(clone.getParent(), v.getKey(), v.getValue());
			}
		}
		
	}
}
