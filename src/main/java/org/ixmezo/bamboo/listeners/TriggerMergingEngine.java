/*
 * Copies plan-level triggers from the template job's parent plan to the clone job's parent plan. A
 * template trigger is created only when no trigger of the clone's plan has exactly the same user
 * description; existing triggers are neither updated nor removed.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.repository.RepositoryDefinition;
import com.atlassian.bamboo.trigger.TriggerConfigurationService;
import com.atlassian.bamboo.trigger.TriggerDefinition;
import com.atlassian.bamboo.trigger.TriggerModuleDescriptor;
import com.atlassian.bamboo.trigger.TriggerTypeManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixmezo.bamboo.servlets.LoggingServlet;

public class TriggerMergingEngine {
	public static void mergeBuildTriggers(Job template, Job clone, TriggerConfigurationService triggerConfigurationService, TriggerTypeManager triggerTypeManager) {
		List<TriggerDefinition> templateTriggers = template.getParent().getTriggerDefinitions();				
		// Read once before the loop, so newly created triggers are not seen by later checks. Two
		// template triggers sharing a description are therefore both created.
		List<TriggerDefinition> jobTriggers = clone.getParent().getTriggerDefinitions();
		
		for(TriggerDefinition ct: templateTriggers) {
			boolean found = false;
			for(TriggerDefinition jt: jobTriggers) {
				if(ct.getUserDescription().equals(jt.getUserDescription())) {
					found=true;
				}
			}
			if(found==false) {
				LoggingServlet.warn("Create trigger: " + ct.getUserDescription() );												

				// The new trigger is bound to every effective repository of the clone's plan, not
				// to the template's repositories.
				Set<Long> repositoryIds = new HashSet<Long>();
				for(RepositoryDefinition rd: clone.getParent().getEffectiveRepositoryDefinitions()) {
					repositoryIds.add(rd.getId());
				}
				
				TriggerModuleDescriptor triggerDescriptor = triggerTypeManager.getTriggerDescriptor(ct.getPluginKey());
				triggerConfigurationService.createTrigger(clone.getParent().getPlanKey(),
						triggerDescriptor,
						ct.getUserDescription(),
						ct.isEnabled(),
						repositoryIds,
						ct.getConfiguration(),
						ct.getTriggerConditionsConfiguration());
			}
		}
		
	}
}
