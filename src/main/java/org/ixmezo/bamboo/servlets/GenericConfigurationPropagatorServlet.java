/*
 * Lets a user view the custom configuration entries held by build jobs and write one key/value
 * pair into the custom configuration of chosen jobs. doGet checks access, then collects the jobs
 * of plans that are not marked as template-enabled, plus a merged map of every job's custom
 * configuration. It renders a selection form, or an invalid-licence page. When the same request is
 * a form submission carrying selected job keys, each job is then updated and saved in its own
 * transaction through the plan and build definition managers. POST is handled the same as GET.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.TopLevelPlan;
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
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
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
import org.ixmezo.bamboo.configuration.Constants;
import org.ixmezo.bamboo.entities.GenericBambooEntity;

@Scanned
public class GenericConfigurationPropagatorServlet extends CoreComponentsAbstractServlet {

    @Autowired
    public GenericConfigurationPropagatorServlet(@ComponentImport final PlanManager planManager,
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
        final UserKey username = getUserManager().getRemoteUserKey(request);
        final Object o = getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "org.ixmezo.system.header");
        // Access needs a signed-in user and either system admin rights or a global Bandana value
        // org.ixmezo.system.header equal to true in any case. A signed-in non-admin therefore
        // passes only when that value reads, for example, TRUE or true; anyone else is redirected
        // to login.
        if (username == null || !((o != null && o.toString().equalsIgnoreCase("true")) || getUserManager().isSystemAdmin(username))) {
            redirectToLogin(request, response);
            return;
        }
        response.setContentType("text/html;charset=utf-8");

        final List<GenericBambooEntity> templates = new ArrayList<GenericBambooEntity>();

        final List<GenericBambooEntity> plans = new ArrayList<GenericBambooEntity>();

        final Map<String, Object> par = new HashMap<String, Object>();
        par.put("trigger", this);
        par.put("requesttype", "config");
        // The token from getFormToken is passed to the page; requesttype config is the value the
        // submission check below expects back in the request parameters.
        par.put("token", getFormToken(request));
        // Custom configuration of all jobs merged; a later job overrides a duplicate key
        Map<String, String> configuration = new HashMap<String, String>();
        // With no plan manager both lists stay empty and the page renders with nothing to select.
        if (getPlanManager() != null) {
            for (TopLevelPlan p : getPlanManager().getAllPlansUnrestricted()) {
                // A plan counts as selectable when its plan-level SELECTED_TEMPLATE_ENABLED entry
                // is missing or equals false ignoring case; then all its jobs are listed by key
                // and name. Any other value, such as true, keeps its jobs off the list.
                if (p.getBuildDefinition().getCustomConfiguration().get(Constants.SELECTED_TEMPLATE_ENABLED) == null ||
                        p.getBuildDefinition().getCustomConfiguration().get(Constants.SELECTED_TEMPLATE_ENABLED).equalsIgnoreCase("false")) {
                    for (Job j : p.getAllJobs()) {
                        plans.add(new GenericBambooEntity(j.getKey(), j.getName()));
                    }
                }
                // Runs for every plan, selectable or not, so the merged map covers all jobs; when
                // two jobs both hold key k, the value from the job iterated later remains.
                for (Job j : p.getAllJobs()) {
                    configuration.putAll(j.getBuildDefinition().getCustomConfiguration());
                }
            }
        }
        for (String s : configuration.keySet()) {
            // Each merged entry becomes an entity built with the value as the first argument and
            // the key as the second.
            templates.add(new GenericBambooEntity(configuration.get(s), s));
        }
        par.put("templates", templates);
        par.put("plans", plans);

        // The licence only chooses which template is rendered; the update step below runs after
        // either one.
        final ConditionEvaluator eval = new ConditionEvaluator(getLicenseManager());
        if (!eval.evaluate(ConditionType.LICENSED)) {
            getTemplateRenderer().render("templates/invalidLicense.vm", par, response.getWriter());
        } else {
            getTemplateRenderer().render("templates/selectconfigitems.vm", par, response.getWriter());
        }
        // The update happens after the page has been written, so the page shown for a submission
        // lists configuration as it was before this change. All four conditions must hold:
        // isFormSubmit accepts the request, submit-form is present, requesttype is config in any
        // case, and at least one selectedplans value was sent.
        if (isFormSubmit(request) && request.getParameter("submit-form") != null
                && "config".equalsIgnoreCase(request.getParameter("requesttype"))
                && request.getParameterValues("selectedplans") != null) {
            // Each selected key is handled in its own transaction, and an exception for one key is
            // logged without stopping the remaining keys.
            for (final String aux : request.getParameterValues("selectedplans")) {
                try {
                    LoggingServlet.warn("Setting value: " + request.getParameter("templateName") + " on environment " + aux);
                    getTransactionTemplate().execute(new TransactionCallback<Object>() {

                        @Override
                        public Object doInTransaction() {
                            // The key is parsed into a plan key and the plan found is cast to Job,
                            // so the selected values must be job keys; a plan of another type
                            // makes the cast throw, and the error ends in the catch below.
                            Job job = (Job) getPlanManager()
                                    .getPlanByKey(PlanKeys.getPlanKey(aux));

                            // If item was deleted before saving
                            if (job == null) {
                                LoggingServlet.warn("Selected job was removed already !");
                            } else {
                                // Without both configkey and configvalue the job is left
                                // unchanged; otherwise the pair is added, overwriting any existing
                                // value for that key, and the job and its build definition are
                                // saved together.
                                if (request.getParameter("configkey") != null && request.getParameter("configvalue") != null) {
                                    BuildDefinition buildDefinition = job.getBuildDefinition();
                                    buildDefinition.getCustomConfiguration().put(request.getParameter("configkey"),
                                            request.getParameter(
                                                    "configvalue"));
                                    getBuildDefinitionManager()
                                            .savePlanAndDefinition(job,
                                                    buildDefinition);
                                }
                            }
                            return null;
                        }
                    });

                } catch (Exception e) {
                    LoggingServlet.error("Setting value failed on job " + aux, e);
                }
            }
        }
    }

}
