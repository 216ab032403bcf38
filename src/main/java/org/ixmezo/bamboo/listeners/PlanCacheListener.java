/*
 * Keeps a map from job name to job key for every job in top-level plans whose custom configuration
 * marks them as templates. The map is rebuilt on server start, on build configuration or chain
 * updates, and on a ReloadCacheEvent, which the constructor itself publishes. getPlancache also
 * rebuilds it when it is empty. Each rebuild scans the plans inside a SAL transaction, builds a
 * fresh LinkedHashMap and then replaces the static reference, rather than clearing and refilling
 * the old map. A volatile running flag makes events that arrive during a rebuild return at once
 * instead of waiting for the lock.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.deployments.environments.requirement.EnvironmentRequirementService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.event.BuildConfigurationUpdatedEvent;
import com.atlassian.bamboo.event.ChainUpdatedEvent;
import com.atlassian.bamboo.event.ServerStartedEvent;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.TopLevelPlan;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.artifact.ArtifactSubscriptionManager;
import com.atlassian.bamboo.plan.branch.ChainBranchManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutablePlanCacheService;
import com.atlassian.bamboo.security.acegi.acls.HibernateMutableAclService;
import com.atlassian.bamboo.task.TaskConfigurationService;
import com.atlassian.bamboo.trigger.TriggerConfigurationService;
import com.atlassian.bamboo.trigger.TriggerTypeManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ixmezo.bamboo.events.ReloadCacheEvent;

/**
 * Spring component built through the autowired constructor below; the four handleEvent overloads
 * are told apart only by their event parameter type.
 */
@Component
public class PlanCacheListener extends TemplateConfigurationListener {
	/**
	 * Declares its own field of this name, which hides the one inherited from
	 * TemplateConfigurationListener within this class.
	 */
	String sync = "";
	protected static final Logger log = LoggerFactory.getLogger(PlanCacheListener.class);

	/**
	 * True only while a thread is inside the synchronized block of repopulateCache. Being
	 * volatile, it is seen by threads that read it before taking the lock.
	 */
	volatile boolean running = false;
	
	/**
	 * Receives the same 28 host services as the base class and forwards them unchanged and in the
	 * same order.
	 */
	@Autowired
	public PlanCacheListener(
			@ComponentImport PlanManager planManager,
			@ComponentImport ImmutablePlanCacheService immutablePlanCacheService,
			@ComponentImport CachedPlanManager cachedPlanManager,
			@ComponentImport PluginAccessor pluginAccessor,
			@ComponentImport TransactionTemplate transactionTemplate,
			@ComponentImport TaskConfigurationService taskConfigurationService,
			@ComponentImport BuildDefinitionManager buildDefinitionManager,
			@ComponentImport ArtifactDefinitionManager artifactDefinitionManager,
			@ComponentImport ServerLifecycleManager serverLifecycleManager,
			@ComponentImport DeploymentProjectService deploymentProjectService,
			@ComponentImport VariableDefinitionManager variableDefinitionManager,
			@ComponentImport VariableConfigurationService variableConfigurationService,
			@ComponentImport NotificationManager notificationManager,
			@ComponentImport PluginLicenseManager licenseManager,
			@ComponentImport EnvironmentService environmentService,
			@ComponentImport EnvironmentTaskService environmentTaskService,
			@ComponentImport UserManager userManager,
			@ComponentImport LoginUriProvider loginUriProvider,
			@ComponentImport TemplateRenderer templateRenderer,
			@ComponentImport EventPublisher eventPublisher,
			@ComponentImport ChainBranchManager chainBranchManager,			
			@ComponentImport BandanaManager bandanaManager,
			@ComponentImport TriggerConfigurationService triggerConfigurationService,
			@ComponentImport TriggerTypeManager triggerTypeManager,
			@ComponentImport EnvironmentRequirementService environmentRequirementService,
			@ComponentImport BambooAuthenticationContext authenticationContext,
			@ComponentImport HibernateMutableAclService aclService,
			@ComponentImport ArtifactSubscriptionManager artifactSubscriptionManager) {
		super(planManager, immutablePlanCacheService, cachedPlanManager,
				pluginAccessor, transactionTemplate, taskConfigurationService,
				buildDefinitionManager, artifactDefinitionManager,
				serverLifecycleManager, deploymentProjectService,
				variableDefinitionManager, variableConfigurationService,
				notificationManager, licenseManager, environmentService,
				environmentTaskService, userManager, loginUriProvider,
				templateRenderer, eventPublisher, chainBranchManager,
				bandanaManager, triggerConfigurationService, triggerTypeManager,
				environmentRequirementService, authenticationContext, aclService,
				artifactSubscriptionManager);		
		// needed to fill the cache at start
		getEventPublisher().publish(new ReloadCacheEvent());
	}

	/**
	 * Static, so every instance shares one map, keyed by job name with the job key as value. If
	 * two template jobs share a name, the later one wins but keeps the first one's position: jobs
	 * named Build with keys A-J1 and then B-J1 leave one entry, Build to B-J1.
	 */
	private static Map<String, String> plancache = Maps.newLinkedHashMap();

	/**
	 * Expose plancache, filling it first if it is empty
	 * @return map of template job names to job keys
	 */
	public Map<String, String> getPlancache() {
		// An empty map triggers a synchronous rebuild on the caller's thread. If a rebuild is
		// already running, that call returns at once and the still-empty map is returned. If no
		// plan is template-enabled, every call rescans all plans.
		if(plancache.size()==0) {
			repopulateCache();
		}
        return plancache;
    }

	/**
	 * On custom reload event 
	 * 
	 * @param event The reload cache event. 
	 */
	@EventListener
	public void handleEvent(ReloadCacheEvent event) {
		repopulateCache();
	}

	/**
	 * On start event (initial reload of cache is needed here) 
	 * 
	 * @param event The start event. 
	 */
	@EventListener
	public void handleEvent(ServerStartedEvent event) {
		repopulateCache();
	}

	/**
	 * On update plan event (build config updated) 
	 * 
	 * @param event The build update event. 
	 */
	@EventListener
	public void handleEvent(BuildConfigurationUpdatedEvent event) {
		// Any build configuration change rescans all plans, not only the one the event refers to;
		// the event object is not read.
		repopulateCache();
	}

	/**
	 * On update plan event (chain updated) 
	 * 
	 * @param event The build update event. 
	 */
	@EventListener
	public void handleEvent(ChainUpdatedEvent event) {
		repopulateCache();
	}
	
	/**
	 * Runs on whichever thread delivers the event or calls getPlancache, and does not return until
	 * the scan finishes or another rebuild is found running.
	 */
	private void repopulateCache() {
		// skip if a reload is already in progress
		if(running) {			
			return;
		}
		
		
		// Locks on the class object, matching the static map, so two threads that both passed the
		// running check rebuild one after the other instead of together.
		synchronized(PlanCacheListener.class) {
			running = true;
			
			try {
				// Runs the plan, build definition and job reads inside one transaction. The
				// callback's return value is unused, hence null.
				getTransactionTemplate().execute(new TransactionCallback<Object>() {
					public Object doInTransaction() {
	    				Map<String, String> result = Maps.newLinkedHashMap();
						if(getPlanManager() != null) {
					        for(final TopLevelPlan p : getPlanManager().getAllPlansUnrestricted()) {
					        	boolean state = true;
					        	// A missing flag or "false" in any letter case disables the plan;
					        	// any other value enables it. For example "TRUE" and "no" both
					        	// count as enabled, while "False" does not.
					        	if(p.getBuildDefinition().getCustomConfiguration().get("custom.bamboo.template.enabled") == null || p.getBuildDefinition().getCustomConfiguration().get("custom.bamboo.template.enabled").equalsIgnoreCase("false")) {
					        		state = false;
					        	}

					        	if(state) {
									for(final Job j : p.getAllJobs()) {
										result.put(j.getName(), j.getKey());									
									}									        		
					        	}
					        }
						}
						// The flag is cleared before the new map is assigned, both inside the
						// transaction callback; the finally below clears it when the scan fails.
						running = false;
						// Only a completed scan replaces the map. A scan that throws leaves the
						// previous map in place.
						plancache = result;
						return null;
					}
				});
			} finally {
				// Also clears the flag when the scan or the transaction throws, so a later event
				// can rebuild; the exception still reaches whoever triggered the rebuild.
				running = false;
			}
		}
	}
}
