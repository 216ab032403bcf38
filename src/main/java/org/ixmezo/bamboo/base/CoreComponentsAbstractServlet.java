/*
 * Base for the plugin's servlets: the host injects a set of Bamboo, SAL and plugin services
 * through the constructor, and subclasses supply doGet and doPost and reach the services through
 * getters. Shared helpers read string settings from Bandana's global context and turn blank values
 * into "false". Other helpers send a user to the login page with a return address back to the
 * current request, and guard changes with a per-session form token. The token needs an order of
 * calls: a page rendered earlier in the same session must have obtained it from getFormToken and
 * put it in its form, or the later POST fails isFormSubmit.
 */
package org.ixmezo.bamboo.base;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.branch.ChainBranchManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.task.TaskConfigurationService;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@Scanned
public abstract class CoreComponentsAbstractServlet extends HttpServlet 
{
    private final PlanManager planManager;
    private final CachedPlanManager cachedPlanManager;
    private final PluginAccessor pluginAccessor;
    private final TransactionTemplate transactionTemplate;
    private final TaskConfigurationService taskConfigurationService;
    private final BuildDefinitionManager buildDefinitionManager;
    private final ArtifactDefinitionManager artifactDefinitionManager;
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
    String sync = "";
    
    /**
     * These override HttpServlet's protected methods, widen them to public and declare only
     * IOException. A subclass therefore cannot throw ServletException from them and must report
     * failures through the response, an IOException or an unchecked exception.
     */
    public abstract void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException;
    public abstract void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /**
     * Takes a smaller set of services than the component base class, with no plan cache, ACL or
     * trigger services, in the same order as the field declarations; none is checked for null.
     */
    public CoreComponentsAbstractServlet(@ComponentImport final PlanManager planManager,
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
                                         @ComponentImport final BandanaManager bandanaManager)
    {
        super();
        this.planManager = planManager;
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
    }

	public LoginUriProvider getLoginUriProvider() {
		return loginUriProvider;
	}
	
	/**
	 * getValueAsString reads through this getter, so overriding it in a subclass changes where
	 * every setting method reads.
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
	
    /**
     * Same lookup as in the component base class: global Bandana context, an empty string for an
     * unset key, and ClassCastException for a stored value that is not a String.
     */
    public String getValueAsString(String key) 
    {
        Object o = this.getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);

        if (o == null) 
            return "";

        return (String) o;
    }

    /**
     * A missing, empty or whitespace-only value yields "false"; anything else comes back exactly
     * as stored, untrimmed. For example, "  " gives "false", while " true " is returned with its
     * spaces, so callers comparing it to "true" must trim it first. The key is read twice, once
     * for the test and once for the result.
     */
    public String getArtifactsSetting() 
    {
		// equalsIgnoreCase against an empty string matches only the empty string, so after trim
		// this is simply an emptiness test.
		if(this.getValueAsString("org.ixmezo.artifacts").trim().equalsIgnoreCase(""))
			return "false";
		
    	return (this.getValueAsString("org.ixmezo.artifacts")) ;
	}
	
    /**
     * Same rule as getArtifactsSetting, applied to "org.ixmezo.variables".
     */
    public String getVariablesSetting() 
    {
		if(this.getValueAsString("org.ixmezo.variables").trim().equalsIgnoreCase(""))
			return "false";
		
    	return (this.getValueAsString("org.ixmezo.variables")) ;
	}
    
    /**
     * Same rule as getArtifactsSetting, applied to "org.ixmezo.permissions".
     */
    public String getPermissionsSetting() 
    {
		if(this.getValueAsString("org.ixmezo.permissions").trim().equalsIgnoreCase(""))
			return "false";
		
    	return (this.getValueAsString("org.ixmezo.permissions"));
	}
    
    /**
     * Sends the user to the login page with the full current URL, query included, as the place to
     * return to after login. sendRedirect needs an uncommitted response, so call this before
     * writing any body and write nothing to the response afterwards.
     */
    public void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        // toASCIIString percent-encodes any non-ASCII characters, so the redirect target stays
        // plain ASCII.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * getRequestURL gives scheme, host, port and path but no query string, so the query is
     * appended by hand; for example, a path ending /servlet/x with query a=1 becomes
     * .../servlet/x?a=1. URI.create throws IllegalArgumentException if the joined text is not a
     * valid URI, for instance when the query holds characters the client left unescaped.
     */
    public URI getUri(HttpServletRequest request) 
    {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) 
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * The form token of the request's session, made on first use. The pages put it in their forms
     * as "token", so a change is made only from a form this server handed out.
     */
    public String getFormToken(HttpServletRequest request)
    {
        // getSession() with no argument creates a session when the request has none, so even a
        // first visit gets a token.
        HttpSession session = request.getSession();
        // The first call in a session stores a random UUID string, and every later call in that
        // session returns that same value.
        if (session.getAttribute("org.ixmezo.form.token") == null)
            session.setAttribute("org.ixmezo.form.token", UUID.randomUUID().toString());
        return (String) session.getAttribute("org.ixmezo.form.token");
    }

    /**
     * True for a POST that carries the form token of its session.
     */
    public boolean isFormSubmit(HttpServletRequest request)
    {
        // Both parts must hold: the method name is compared ignoring case, and the token parameter
        // must equal the session's token exactly. A missing token parameter gives equals(null),
        // which is false. A session that had no token gets a new one here that no page has shown
        // yet, so the submitted value does not match it.
        return "POST".equalsIgnoreCase(request.getMethod()) && getFormToken(request).equals(request.getParameter("token"));
    }

}
