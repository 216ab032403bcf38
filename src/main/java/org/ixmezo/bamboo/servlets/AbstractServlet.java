/*
 * Base for plugin servlets. It holds the Bamboo and Atlassian platform services a subclass needs,
 * each injected through a setter and read back through a getter, and adds a few shared helpers.
 * Global settings are read as strings from Bandana's global context, and the permissions and
 * variables flags default to "false" when unset or blank. Unauthenticated requests go to the login
 * page through redirectToLogin, which rebuilds the current URL with getUri and asks the login URI
 * provider for a login address that returns there. Subclasses must implement both doGet and
 * doPost.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.fieldvalue.BuildDefinitionConverter;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.task.TaskConfigurationService;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Fields stay null until their setters are called, so a subclass instance must be wired before it
 * handles requests; only the login URI provider has a fallback lookup.
 */
public abstract class AbstractServlet extends HttpServlet {


    /**
     * Backs getValueAsString and the two settings getters; calling any of them before
     * setBandanaManager throws NullPointerException.
     */
    private BandanaManager bandanaManager;

    private PlanManager planManager;
    private CachedPlanManager cachedPlanManager;
    private BuildDefinitionConverter buildDefinitionConverter;
    private PluginAccessor pluginAccessor;
    private TransactionTemplate transactionTemplate;
    private BuildDefinitionManager buildDefinitionManager;
    private ArtifactDefinitionManager artifactDefinitionManager;
    private ServerLifecycleManager serverLifecycleManager;
    private DeploymentProjectService deploymentProjectService;
    private VariableDefinitionManager variableDefinitionManager;
    private VariableConfigurationService variableConfigurationService;
    private NotificationManager notificationManager;
    private PluginLicenseManager licenseManager;
    private EnvironmentService environmentService;
    private EnvironmentTaskService environmentTaskService;

    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    private TemplateRenderer templateRenderer;
    private EventPublisher eventPublisher;
    String sync = "";

    /**
     * Looks the key up in the global Bandana context, not a plan-scoped one, and maps a missing
     * value to the empty string so callers never get null. A stored value of any type other than
     * String makes the cast throw ClassCastException.
     */
    public String getValueAsString(String key) {
        Object o = getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
        if (o == null) return "";
        return (String) o;
    }

    /**
     * Reads the key twice: the trimmed first read only decides emptiness, and the second returns
     * the stored value untrimmed. For example, an unset key or "  " gives "false", while " true "
     * comes back as " true " with its spaces.
     */
    public String getVariablesSetting() {
        if (getValueAsString("org.ixmezo.variables").trim().equalsIgnoreCase("")) {
            return "false";
        }
        return getValueAsString("org.ixmezo.variables");
    }

    /**
     * Follows the same rule as getVariablesSetting for its own key: a blank or missing value
     * yields "false", and anything else comes back exactly as stored.
     */
    public String getPermissionsSetting() {
        if (getValueAsString("org.ixmezo.permissions").trim().equalsIgnoreCase("")) {
            return "false";
        }
        return getValueAsString("org.ixmezo.permissions");
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    public void setTemplateRenderer(TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public PlanManager getPlanManager() {
        return planManager;
    }

    public void setPlanManager(PlanManager planManager) {
        this.planManager = planManager;
    }

    public BuildDefinitionManager getBuildDefinitionManager() {
        return buildDefinitionManager;
    }

    public void setBuildDefinitionManager(BuildDefinitionManager buildDefinitionManager) {
        this.buildDefinitionManager = buildDefinitionManager;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public CachedPlanManager getCachedPlanManager() {
        return cachedPlanManager;
    }

    public void setCachedPlanManager(CachedPlanManager cachedPlanManager) {
        this.cachedPlanManager = cachedPlanManager;
    }

    public BuildDefinitionConverter getBuildDefinitionConverter() {
        return buildDefinitionConverter;
    }

    public void setBuildDefinitionConverter(BuildDefinitionConverter buildDefinitionConverter) {
        this.buildDefinitionConverter = buildDefinitionConverter;
    }

    private TaskConfigurationService taskConfigurationService;

    public TaskConfigurationService getTaskConfigurationService() {
        return taskConfigurationService;
    }

    public void setTaskConfigurationService(TaskConfigurationService taskConfigurationService) {
        this.taskConfigurationService = taskConfigurationService;
    }

    public ArtifactDefinitionManager getArtifactDefinitionManager() {
        return artifactDefinitionManager;
    }

    public void setArtifactDefinitionManager(ArtifactDefinitionManager artifactDefinitionManager) {
        this.artifactDefinitionManager = artifactDefinitionManager;
    }

    public DeploymentProjectService getDeploymentProjectService() {
        return deploymentProjectService;
    }

    public void setDeploymentProjectService(DeploymentProjectService deploymentProjectService) {
        this.deploymentProjectService = deploymentProjectService;
    }

    public VariableDefinitionManager getVariableDefinitionManager() {
        return variableDefinitionManager;
    }

    public void setVariableDefinitionManager(VariableDefinitionManager variableDefinitionManager) {
        this.variableDefinitionManager = variableDefinitionManager;
    }

    public EnvironmentService getEnvironmentService() {
        return environmentService;
    }

    public void setEnvironmentService(EnvironmentService environmentService) {
        this.environmentService = environmentService;
    }

    public EnvironmentTaskService getEnvironmentTaskService() {
        return environmentTaskService;
    }

    public void setEnvironmentTaskService(EnvironmentTaskService environmentTaskService) {
        this.environmentTaskService = environmentTaskService;
    }

    /**
     * Redeclared public and abstract so every concrete subclass must supply both handlers instead
     * of inheriting HttpServlet's defaults. An implementation may narrow the throws clause, for
     * example to declare only IOException.
     */
    public abstract void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    public abstract void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    public ServerLifecycleManager getServerLifecycleManager() {
        return serverLifecycleManager;
    }

    public void setServerLifecycleManager(ServerLifecycleManager serverLifecycleManager) {
        this.serverLifecycleManager = serverLifecycleManager;
    }

    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public VariableConfigurationService getVariableConfigurationService() {
        return variableConfigurationService;
    }

    public void setVariableConfigurationService(VariableConfigurationService variableConfigurationService) {
        this.variableConfigurationService = variableConfigurationService;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public PluginLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * The login URI is built around the full current request URI, so the login page can send the
     * user back to the same page and query. toASCIIString percent-encodes any non-ASCII
     * characters, so the redirect target stays ASCII.
     */
    public void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(getLoginUriProvider().getLoginUri(getUri(req)).toASCIIString());
    }

    /**
     * Uses the injected provider if one was set. Otherwise, on the first call it looks up the
     * container component registered under the name loginUriProvider and caches it in the field
     * for later calls.
     */
    public LoginUriProvider getLoginUriProvider() {
        if (loginUriProvider == null) {
            loginUriProvider = (LoginUriProvider) ContainerManager.getComponent("loginUriProvider");
        }
        return loginUriProvider;
    }

    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    public URI getUri(HttpServletRequest req) {
        StringBuffer builder = req.getRequestURL();
        if (req.getQueryString() != null) {
            builder.append("?");
            builder.append(req.getQueryString());
        }
        return URI.create(builder.toString());
    }

    public BandanaManager getBandanaManager() {
        return bandanaManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }
}
