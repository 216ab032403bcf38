/*
 * Serves the plugin's operations page, from which replication of deployments and builds is
 * triggered. A request with no logged-in user, or whose user is neither a system administrator nor
 * admitted by the global org.ixmezo.system.header setting, is redirected to login. For admitted
 * users, three checkbox parameters become a flag string. The submitted action then decides whether
 * a deployment replication event is published on the request thread or a build replication event
 * on a separate thread. Finally a template chosen by the license check is rendered, and POST is
 * handled exactly like GET.
 */
package org.ixmezo.bamboo.servlets;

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
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixmezo.bamboo.base.CoreComponentsAbstractServlet;
import org.ixmezo.bamboo.conditions.ConditionEvaluator;
import org.ixmezo.bamboo.conditions.ConditionType;
import org.ixmezo.bamboo.events.BuildReplicationEvent;
import org.ixmezo.bamboo.events.DeployReplicationEvent;

@Scanned
public class AdminServlet extends CoreComponentsAbstractServlet {

    protected static final Logger log = LoggerFactory.getLogger(AdminServlet.class);

    /**
     * Each dependency is imported from the host application as a component and passed unchanged to
     * the superclass constructor in this order.
     */
    @Autowired
    public AdminServlet(@ComponentImport PlanManager planManager,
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
                        @ComponentImport BandanaManager bandanaManager) {
        super(planManager,cachedPlanManager,pluginAccessor,transactionTemplate,taskConfigurationService,buildDefinitionManager,artifactDefinitionManager,serverLifecycleManager,deploymentProjectService,variableDefinitionManager,variableConfigurationService,notificationManager,licenseManager,environmentService,environmentTaskService,userManager,loginUriProvider,templateRenderer,eventPublisher,chainBranchManager,bandanaManager);
    }

    /**
     * Handles POST requests.
     *
     * @param req  {@code HttpServletRequest}
     * @param resp {@code HttpServletResponse}
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // POST shares the GET path, so form submissions and plain page loads run the same access
        // check and rendering.
        doGet(req, resp);
    }

    /**
     * Handles GET requests.
     *
     * @param req  {@code HttpServletRequest}
     * @param resp {@code HttpServletResponse}
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // get username
        final UserKey username = getUserManager().getRemoteUserKey(req);
        if (username == null) {
            redirectToLogin(req, resp);
            return;
        }
        final Object o = getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "org.ixmezo.system.header");
        // Access is granted when the global header setting equals true in any letter case, or else
        // when the user is a system administrator; a missing setting falls through to the admin
        // check. For example, a stored TRUE admits any logged-in user without calling
        // isSystemAdmin.
        if ((o != null && o.toString().equalsIgnoreCase("true")) || getUserManager().isSystemAdmin(username)) {
            // The action parameter is read only when isFormSubmit accepts the request; otherwise
            // it stays null and neither replication event can fire.
            final String action = isFormSubmit(req) ? req.getParameter("custom.bamboo.template.repl.depl") : null;
            final HashMap<String, Object> par = new HashMap<String, Object>();
            // Exposes the servlet itself to the template under trigger. eventText starts empty, so
            // the page shows no message unless an action sets one.
            par.put("trigger", this);
            par.put("eventText", "");
            par.put("token", getFormToken(req));
            final boolean pause = "on".equalsIgnoreCase(req.getParameter("custom.bamboo.template.pause.server"));
            final boolean permissions = "on".equalsIgnoreCase(req.getParameter("custom.bamboo.template.deploy.permissions"));
            final boolean variables = "on".equalsIgnoreCase(req.getParameter("custom.bamboo.template.deploy.variables"));
            // Each ticked box adds its word padded with spaces, so neighbouring flags meet with
            // two spaces. For example, pause and variables ticked give " pause  variables ", and
            // nothing ticked gives the empty string.
            String flags = "";
            if (pause) {
                flags += " pause ";
            }
            if (permissions) {
                flags += " permissions ";
            }
            if (variables) {
                flags += " variables ";
            }
            // Matching uses contains, so any action text that includes the phrase counts. The
            // deployment event is published synchronously, before the page is rendered.
            if (action != null && action.contains("Replicate Deployments")) {
                par.put("eventText", "The event has been generated. replication was triggered.(" + flags + ")");
                getEventPublisher().publish(new DeployReplicationEvent(flags));
            }

            // The anonymous Runnable below can only capture a final variable, and flags is
            // reassigned above, so this final copy carries its value into the thread.
            final String buildFlags = flags;
            // Said before the thread starts, so the page rendered below always shows it.
            if (action != null && action.contains("Replicate Builds")) {
                // If the action contains both phrases, this message replaces the deployment one
                // set earlier, though both events are still published.
                par.put("eventText", "The event has been generated. replication was triggered." + "(" + buildFlags + ")");
            }
            // A thread is started on every admitted request, but its body publishes only when the
            // action names build replication; the response does not wait for that publication.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (action != null && action.contains("Replicate Builds")) {
                        getEventPublisher().publish(new BuildReplicationEvent(buildFlags));
                    }
                }
            });
            t.start();

            // This must be set before getWriter is first called for the charset to apply to the
            // writer.
            resp.setContentType("text/html;charset=utf-8");
            final ConditionEvaluator eval = new ConditionEvaluator(getLicenseManager());
            par.put("permissions", getPermissionsSetting());
            par.put("variables", getVariablesSetting());
            // An unlicensed plugin gets the same parameters, rendered through the invalid-license
            // template instead of the operations page. Any replication triggered above has already
            // been published or handed to its thread by this point.
            if (!eval.evaluate(ConditionType.LICENSED)) {
                getTemplateRenderer().render("templates/invalidLicense.vm", par, resp.getWriter());
            } else {
                getTemplateRenderer().render("templates/operations.vm", par, resp.getWriter());
            }
        } else {
            // Logged-in users who fail the access check are also sent to login rather than shown
            // an error.
            redirectToLogin(req, resp);
        }
    }

}
