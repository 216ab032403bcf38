/*
 * Abstract base for listener components that takes 28 host services through one autowired
 * constructor and passes them all to CoreAbstractComponent. Subclasses such as PlanCacheListener
 * repeat the same parameter list and forward it here. They reach the services through inherited
 * getters such as getEventPublisher, getTransactionTemplate and getPlanManager, which this class
 * does not define itself. The class adds no behaviour of its own beyond that constructor and one
 * field.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.deployments.environments.requirement.EnvironmentRequirementService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.PlanManager;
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
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.ixmezo.bamboo.base.CoreAbstractComponent;

/**
 * Base class for template configuration listeners
 *  
 */
public abstract class TemplateConfigurationListener extends CoreAbstractComponent
{
	/**
	 * Package-private. PlanCacheListener declares a field of the same name, which hides this one
	 * inside that subclass.
	 */
	String sync = "";

    @Autowired
    public TemplateConfigurationListener(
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
		// Forwards every service in the order it was received; the subclass's super call must use
		// this same order.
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
	}
}
