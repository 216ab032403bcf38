/*
 * Holds the Bamboo, SAL and plugin services that the host supplies through the constructor, and
 * hands each back through a getter because the fields are private. It adds a few helpers on top of
 * those services. getValueAsString and the setting methods read plain strings from Bandana's
 * global context. getTaskDescriptor resolves an enabled task module from its plugin key.
 * getAclUpdateHelper builds its helper on first use. The only mutable shared state is that ACL
 * helper, which a caller may replace through the setter either before or after the first get.
 */
package org.ixmezo.bamboo.base;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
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
import com.atlassian.bamboo.security.acegi.acls.BambooAclUpdateHelper;
import com.atlassian.bamboo.security.acegi.acls.HibernateMutableAclService;
import com.atlassian.bamboo.task.TaskConfigurationService;
import com.atlassian.bamboo.task.TaskModuleDescriptor;
import com.atlassian.bamboo.trigger.TriggerConfigurationService;
import com.atlassian.bamboo.trigger.TriggerTypeManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.util.Narrow;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@Scanned
public abstract class CoreAbstractComponent 
{
    private final PlanManager planManager;
    private final CachedPlanManager cachedPlanManager;
    private final ImmutablePlanCacheService immutablePlanCacheService;
    private final PluginAccessor pluginAccessor;
    private final TransactionTemplate transactionTemplate;
    private final TaskConfigurationService taskConfigurationService;
    private final BuildDefinitionManager buildDefinitionManager;
    private final ArtifactDefinitionManager artifactDefinitionManager;
    private final ArtifactSubscriptionManager artifactSubscriptionManager;
    private final ServerLifecycleManager serverLifecycleManager;
    private final DeploymentProjectService deploymentProjectService;
    private final VariableDefinitionManager variableDefinitionManager;
    private final VariableConfigurationService variableConfigurationService;
    private final NotificationManager notificationManager;
    private final PluginLicenseManager licenseManager;
    private final EnvironmentService environmentService;
    private final EnvironmentTaskService environmentTaskService;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final EventPublisher eventPublisher;
    private final ChainBranchManager chainBranchManager;
    private final BandanaManager bandanaManager;
    /**
     * Unlike the other service fields, this one is not final and is not filled by the constructor;
     * it stays null until getAclUpdateHelper creates it or setAclUpdateHelper supplies one.
     */
    private BambooAclUpdateHelper aclUpdateHelper;
    private final TriggerConfigurationService triggerConfigurationService;
    private final TriggerTypeManager triggerTypeManager;
    private final EnvironmentRequirementService environmentRequirementService;
    private final BambooAuthenticationContext authenticationContext;
    private final HibernateMutableAclService aclService;
    String sync = "";

    /**
     * Arguments arrive in a different order from the field declarations: the immutable plan cache
     * service is second and the artifact subscription manager is last. A subclass's super call
     * must therefore follow this parameter list, not the field list. Nothing here checks for null,
     * so a missing service shows up only when a caller uses what its getter returns.
     */
    public CoreAbstractComponent(@ComponentImport final PlanManager planManager,
                                 @ComponentImport final ImmutablePlanCacheService immutablePlanCacheService,
                                 @ComponentImport final CachedPlanManager cachedPlanManager,
                                 @ComponentImport final PluginAccessor pluginAccessor,
                                 @ComponentImport final TransactionTemplate transactionTemplate,
                                 @ComponentImport final TaskConfigurationService taskConfigurationService,
                                 @ComponentImport final BuildDefinitionManager buildDefinitionManager,
                                 @ComponentImport final ArtifactDefinitionManager artifactDefinitionManager,
                                 @ComponentImport final ServerLifecycleManager serverLifecycleManager,
                                 @ComponentImport final DeploymentProjectService deploymentProjectService,
                                 @ComponentImport final VariableDefinitionManager variableDefinitionManager,
                                 @ComponentImport final VariableConfigurationService variableConfigurationService,
                                 @ComponentImport final NotificationManager notificationManager,
                                 @ComponentImport final PluginLicenseManager licenseManager,
                                 @ComponentImport final EnvironmentService environmentService,
                                 @ComponentImport final EnvironmentTaskService environmentTaskService,
                                 @ComponentImport final UserManager userManager,
                                 @ComponentImport final LoginUriProvider loginUriProvider,
                                 @ComponentImport final TemplateRenderer templateRenderer,
                                 @ComponentImport final EventPublisher eventPublisher,
                                 @ComponentImport final ChainBranchManager chainBranchManager,
                                 @ComponentImport final BandanaManager bandanaManager,
                                 @ComponentImport final TriggerConfigurationService triggerConfigurationService,
                                 @ComponentImport final TriggerTypeManager triggerTypeManager,
                                 @ComponentImport final EnvironmentRequirementService environmentRequirementService,
                                 @ComponentImport final BambooAuthenticationContext authenticationContext,
                                 @ComponentImport final HibernateMutableAclService aclService,
                                 @ComponentImport final ArtifactSubscriptionManager artifactSubscriptionManager)

    {
        // Assignment order does not matter here, because each statement copies one argument into
        // its own final field, and Java requires every final field to be assigned exactly once
        // before the constructor ends.
        this.artifactSubscriptionManager = artifactSubscriptionManager;
        this.planManager = planManager;
        this.immutablePlanCacheService = immutablePlanCacheService;
        this.cachedPlanManager = cachedPlanManager;
        this.pluginAccessor = pluginAccessor;
        this.transactionTemplate = transactionTemplate;
        this.taskConfigurationService = taskConfigurationService;
        this.buildDefinitionManager = buildDefinitionManager;
        this.artifactDefinitionManager = artifactDefinitionManager;
        this.serverLifecycleManager = serverLifecycleManager;
        this.deploymentProjectService = deploymentProjectService;
        this.variableDefinitionManager = variableDefinitionManager;
        this.variableConfigurationService = variableConfigurationService;
        this.notificationManager = notificationManager;
        this.licenseManager = licenseManager;
        this.environmentService = environmentService;
        this.environmentTaskService = environmentTaskService;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.eventPublisher = eventPublisher;
        this.chainBranchManager = chainBranchManager;
        this.bandanaManager = bandanaManager;
        this.triggerConfigurationService = triggerConfigurationService;
        this.triggerTypeManager = triggerTypeManager;
        this.environmentRequirementService = environmentRequirementService;
        this.authenticationContext = authenticationContext;
        this.aclService = aclService;
    }

    /**
     * Every getter returns the very instance the constructor stored, so all callers share the same
     * service objects.
     */
    public ImmutablePlanCacheService getImmutablePlanCacheService() {
		return immutablePlanCacheService;
	}
    
    public HibernateMutableAclService getAclService() 
    {
    	return this.aclService;
    }

	public BambooAuthenticationContext getAuthenticationContext() 
	{
		return authenticationContext;
	}
	
	public EnvironmentRequirementService getEnvironmentRequirementService() 
	{
		return environmentRequirementService;
	}

	public ArtifactSubscriptionManager getArtifactSubscriptionManager() 
	{
		return artifactSubscriptionManager;
	}

	public TriggerConfigurationService getTriggerConfigurationService() 
	{
		return triggerConfigurationService;
	}

	public TriggerTypeManager getTriggerTypeManager() 
	{
		return triggerTypeManager;
	}

    /**
     * Returns null when the key is null or empty, so callers must handle null. A key made only of
     * spaces counts as non-empty for StringUtils.isNotEmpty and is passed on to the plugin
     * accessor's enabled-module lookup. Narrow.reinterpret then narrows the general module
     * descriptor to the task descriptor type.
     */
    public TaskModuleDescriptor getTaskDescriptor(@Nullable String taskPluginKey)
    {
        if (StringUtils.isNotEmpty(taskPluginKey))
        {
            final ModuleDescriptor<?> descriptor = pluginAccessor.getEnabledPluginModule(taskPluginKey);
            return Narrow.reinterpret(descriptor, TaskModuleDescriptor.class);
        }

        return null;
    }
    
    /**
     * Reads from the global Bandana context, so the value is the same for every plan. A key that
     * was never stored yields an empty string rather than null, so callers can call trim or equals
     * on the result directly. A stored value that is not a String makes the cast throw
     * ClassCastException.
     */
    public String getValueAsString(String key) 
    {
        Object o = this.getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);

        if (o == null) 
            return "";

        return (String) o;
    }
	
    /**
     * Returns the stored value unchanged, or an empty string when none is stored; unlike the
     * servlet base class's version, it does not turn a blank value into "false".
     */
    public String getVariablesSetting() 
    {
    	return (this.getValueAsString("org.ixmezo.variables")) ;
	}
    
    /**
     * Same lookup as getVariablesSetting, but for the permissions key; an unset key gives an empty
     * string.
     */
    public String getPermissionsSetting() 
    {
    	return (this.getValueAsString("org.ixmezo.permissions"));
	}
    
    /**
     * Creates a default BambooAclUpdateHelper on the first call when none was set, and keeps
     * returning that same instance afterwards.
     */
    public BambooAclUpdateHelper getAclUpdateHelper() 
    {
		if (aclUpdateHelper == null) 
		{
	        aclUpdateHelper = new BambooAclUpdateHelper();
	    }
		return aclUpdateHelper;
	}

	/**
	 * Replaces the helper that getAclUpdateHelper returns; passing null makes the next get build a
	 * fresh default helper.
	 */
	public void setAclUpdateHelper(BambooAclUpdateHelper aclUpdateHelper) 
	{
		this.aclUpdateHelper = aclUpdateHelper;
	}

	public LoginUriProvider getLoginUriProvider() {
		return loginUriProvider;
	}
	
	/**
	 * getValueAsString goes through this getter, so a subclass that overrides it also changes
	 * where every setting is read from.
	 */
	public BandanaManager getBandanaManager() {
		return bandanaManager;
	}

	public ChainBranchManager getChainBranchManager() {
		return chainBranchManager;
	}

	public UserManager getUserManager() {
		return userManager;
	}
	
	public TemplateRenderer getTemplateRenderer() {
		return templateRenderer;
	}
	
	public EventPublisher getEventPublisher() {
		return eventPublisher;
	}
	
    public PlanManager getPlanManager() {
		return planManager;
	}
    
	public BuildDefinitionManager getBuildDefinitionManager() {
		return buildDefinitionManager;
	}

	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

	public CachedPlanManager getCachedPlanManager() {
		return cachedPlanManager;
	}

	public TaskConfigurationService getTaskConfigurationService() {
		return taskConfigurationService;
	}

	public ArtifactDefinitionManager getArtifactDefinitionManager() {
		return artifactDefinitionManager;
	}

	public DeploymentProjectService getDeploymentProjectService() {
		return deploymentProjectService;
	}

	public VariableDefinitionManager getVariableDefinitionManager() {
		return variableDefinitionManager;
	}

	public EnvironmentService getEnvironmentService() {
		return environmentService;
	}

	public EnvironmentTaskService getEnvironmentTaskService() {
		return environmentTaskService;
	}

	public ServerLifecycleManager getServerLifecycleManager() {
		return serverLifecycleManager;
	}
	
	public PluginAccessor getPluginAccessor() {
		return pluginAccessor;
	}
	
	public VariableConfigurationService getVariableConfigurationService() {
		return variableConfigurationService;
	}
	
	public NotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	public PluginLicenseManager getLicenseManager() {
		return licenseManager;
	}
}
