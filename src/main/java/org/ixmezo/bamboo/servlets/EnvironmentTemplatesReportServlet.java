/*
 * Builds an HTML report that sorts every environment of every deployment project into three lists
 * by its LINKED_TEMPLATE_ID variable: environments whose referenced environment resolves,
 * environments whose reference does not resolve, and environments with no such variable. doGet
 * first requires a signed-in user. It then walks projects and environments and reads each
 * environment's variables through the variable definition manager. It resolves each reference
 * through the deployment project and environment services, and passes the three lists to a
 * template chosen by the licence check. POST is handled the same as GET.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.branch.ChainBranchManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.task.TaskConfigurationService;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinition;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.ixmezo.bamboo.base.CoreComponentsAbstractServlet;
import org.ixmezo.bamboo.conditions.ConditionEvaluator;
import org.ixmezo.bamboo.conditions.ConditionType;
import org.ixmezo.bamboo.entities.TemplatedPlanEntity;

/**
 * Gets all its Bamboo and SAL services through the constructor and hands them to the base class,
 * whose getters the request methods use; it declares no fields of its own.
 */
@Scanned
public class EnvironmentTemplatesReportServlet extends CoreComponentsAbstractServlet {

    @Autowired
    public EnvironmentTemplatesReportServlet(@ComponentImport final PlanManager planManager,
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
            @ComponentImport final BandanaManager bandanaManager) {
        super(planManager, cachedPlanManager, pluginAccessor, transactionTemplate, taskConfigurationService,
                buildDefinitionManager, artifactDefinitionManager, serverLifecycleManager, deploymentProjectService,
                variableDefinitionManager, variableConfigurationService, notificationManager, licenseManager,
                environmentService, environmentTaskService, userManager, loginUriProvider, templateRenderer,
                eventPublisher, chainBranchManager, bandanaManager);
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        doGet(request, response);
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        // A request without a signed-in user key is sent to the login page and nothing else is
        // written.
        if (getUserManager().getRemoteUserKey(request) == null) {
            redirectToLogin(request, response);
            return;
        }

        response.setContentType("text/html;charset=utf-8");

        final List<TemplatedPlanEntity> goodPlans = new ArrayList<TemplatedPlanEntity>();

        final List<TemplatedPlanEntity> brokenPlans = new ArrayList<TemplatedPlanEntity>();

        final List<TemplatedPlanEntity> notTemplated = new ArrayList<TemplatedPlanEntity>();

        // Model handed to the template; the servlet itself goes in as trigger, and eventText
        // starts empty.
        final Map<String, Object> par = new HashMap<String, Object>();
        par.put("trigger", this);
        par.put("eventText", "");

        // Every environment of every project ends up in at least one list: one entry per
        // LINKED_TEMPLATE_ID variable it holds, or a single Not templated entry when it holds
        // none.
        List<DeploymentProject> deploymentProjects = getDeploymentProjectService().getAllDeploymentProjects();
        for (DeploymentProject d : deploymentProjects) {
            for (Environment currentEnv : d.getEnvironments()) {
                final List<VariableDefinition> currentVariables = getVariableDefinitionManager()
                        .getDeploymentEnvironmentVariables(currentEnv.getId());
                boolean templated = false;
                final List<VariableDefinition> sourceVariables = getVariableDefinitionManager()
                        .getDeploymentEnvironmentVariables(currentEnv.getId());
                // Summary of the environment's variables as one div per key=value pair, with keys
                // and values HTML-escaped; the same string is attached to whichever entries this
                // environment produces.
                StringBuffer buf = new StringBuffer("Variables:");
                for (VariableDefinition v1 : sourceVariables) {
                    // Keys containing password or secret in any letter case, such as DB_Password,
                    // are left out of the summary.
                    if (!(v1.getKey().toLowerCase().contains("password") || v1.getKey().toLowerCase().contains("secret")))
                        buf.append("<div style='width: 300px'>" + escapeHtml(v1.getKey()) + "=" + escapeHtml(v1.getValue()) + "</div>");
                }
                for (VariableDefinition v : currentVariables) {
                    // The key match is exact and case-sensitive, so linked_template_id does not
                    // mark the environment as templated.
                    if (v.getKey().equals("LINKED_TEMPLATE_ID")) {
                        templated = true;
                        currentEnv.getTaskDefinitions();
                        // The template is referenced either by environment id or by "project/environment" name
                        Long envId = 0L;
                        // A value of digits only, such as 42, is taken as the environment id;
                        // anything else is matched against project/environment names. A digit
                        // string beyond the long range makes parseLong throw out of doGet.
                        if (v.getValue().matches("[0-9]+")) {
                            envId = Long.parseLong(v.getValue());
                        } else {
                            // The name match ignores case, so Shop/prod matches project Shop and
                            // environment PROD. The loop does not stop at a match, so when several
                            // pairs match the last one visited wins, and when none match envId
                            // stays 0.
                            for (DeploymentProject p : getDeploymentProjectService().getAllDeploymentProjects()) {
                                for (Environment e : p.getEnvironments()) {
                                    if (v.getValue().equalsIgnoreCase(p.getName() + "/" + e.getName())) {
                                        envId = e.getId();
                                    }
                                }
                            }
                        }
                        // The id, whether parsed, found by name or left at 0, is looked up as is;
                        // a null result sends the environment to the broken list.
                        Environment sourceEnv = getEnvironmentService().getEnvironment(envId);

                        // A resolved template is shown by its own project/environment name, found
                        // through the project that owns the source environment; an unresolved one
                        // shows the numeric id that was tried, such as 0 for an unmatched name.
                        if (sourceEnv != null)
                            goodPlans.add(new TemplatedPlanEntity(d.getName() + "/" + currentEnv.getName(),
                                    getDeploymentProjectService().getDeploymentProject(sourceEnv.getDeploymentProjectId()).getName() + "/" + sourceEnv.getName(),
                                    "Template present", buf.toString()));
                        else
                            brokenPlans.add(new TemplatedPlanEntity(d.getName() + "/" + currentEnv.getName(),
                                    "" + envId, "Invalid - template missing", buf.toString()));

                    }
                }
                if (!templated) {
                    notTemplated.add(new TemplatedPlanEntity(d.getName() + "/" + currentEnv.getName(),
                            "", "Not templated", buf.toString()));
                }
            }
        }
        par.put("goodPlans", goodPlans);
        par.put("notTemplated", notTemplated);
        par.put("brokenPlans", brokenPlans);

        // All three lists are built before the licence check; an unlicensed instance renders the
        // invalid-licence template with the same model instead of the report.
        final ConditionEvaluator eval = new ConditionEvaluator(getLicenseManager());
        if (!eval.evaluate(ConditionType.LICENSED)) {
            getTemplateRenderer().render("templates/invalidLicense.vm", par, response.getWriter());
        } else {
            getTemplateRenderer().render("templates/reports/template.envs.vm", par, response.getWriter());
        }

    }

    /**
     * Replaces & first so the entities added by the later replacements are not escaped again; null
     * passes through as null, and concatenating it into the summary yields the text null.
     */
    private static String escapeHtml(final String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}
