/*
 * Serves a page where a user picks a template job and applies its template settings to other build
 * jobs. Each request checks login and access, then sorts the jobs of every top-level plan into
 * template sources and selectable targets. It renders either a license error page or the selection
 * page with those lists. When the request is a submitted form for builds, each selected job gets
 * the template parameters from the request written into its build definition's custom
 * configuration, which is then saved in its own transaction. No state is kept between requests;
 * all services come from the base class, which receives them in the constructor.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.ixmezo.bamboo.base.CoreComponentsAbstractServlet;
import org.ixmezo.bamboo.conditions.ConditionEvaluator;
import org.ixmezo.bamboo.conditions.ConditionType;
import org.ixmezo.bamboo.configuration.Constants;
import org.ixmezo.bamboo.entities.GenericBambooEntity;

@Scanned
/**
 *
 * Configure the template on the selected plans
 */
public class ConfigureBuildTemplates  extends CoreComponentsAbstractServlet {


    /**
     * Receives every host component through Spring injection and hands them all to the base class,
     * which exposes them through the getters used below; the argument order must match the base
     * constructor.
     */
    @Autowired
	public ConfigureBuildTemplates(@ComponentImport PlanManager planManager, @ComponentImport CachedPlanManager cachedPlanManager, @ComponentImport PluginAccessor pluginAccessor, @ComponentImport TransactionTemplate transactionTemplate, @ComponentImport TaskConfigurationService taskConfigurationService,

            @ComponentImport BuildDefinitionManager buildDefinitionManager, @ComponentImport ArtifactDefinitionManager artifactDefinitionManager, @ComponentImport ServerLifecycleManager serverLifecycleManager, @ComponentImport DeploymentProjectService deploymentProjectService,
            @ComponentImport VariableDefinitionManager variableDefinitionManager, @ComponentImport VariableConfigurationService variableConfigurationService,
            @ComponentImport NotificationManager notificationManager, @ComponentImport PluginLicenseManager licenseManager, @ComponentImport EnvironmentService environmentService, @ComponentImport EnvironmentTaskService environmentTaskService,
            @ComponentImport UserManager userManager, @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport TemplateRenderer templateRenderer, @ComponentImport EventPublisher eventPublisher,
            @ComponentImport ChainBranchManager chainBranchManager, @ComponentImport BandanaManager bandanaManager ) {
        
        super(planManager, cachedPlanManager, pluginAccessor, transactionTemplate, taskConfigurationService,buildDefinitionManager, artifactDefinitionManager, serverLifecycleManager, deploymentProjectService, variableDefinitionManager, variableConfigurationService, notificationManager, licenseManager, environmentService, environmentTaskService, userManager, loginUriProvider, templateRenderer, eventPublisher, chainBranchManager, bandanaManager);

    }

    /**
     * Delegates to doGet, so a POST lists the jobs and applies a submitted form exactly as a GET
     * does.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    public void doGet(final HttpServletRequest request, HttpServletResponse response) throws IOException {

        
        // A null user key means nobody is logged in; the early return keeps any listing, rendering
        // or saving from running.
        UserKey username = this.getUserManager().getRemoteUserKey(request);
        if(username == null) {
            redirectToLogin(request, response);
            return;
        }
        Object o = this.getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "org.ixmezo.system.header");
        // Access is granted when the global Bandana value under this key reads "true" in any
        // letter case, or when the user is a system administrator; everyone else is sent to the
        // login page by the final else.
        if((o != null && o.toString().equalsIgnoreCase("true"))||this.getUserManager().isSystemAdmin(username)) {

        response.setContentType("text/html;charset=utf-8");

             ArrayList<GenericBambooEntity> templates = new ArrayList<GenericBambooEntity>();
             ArrayList<GenericBambooEntity> plans=new ArrayList<GenericBambooEntity>();
             // Model handed to the Velocity template: "trigger" exposes this servlet,
             // "requesttype" marks the page as the builds variant, and "token" carries the form
             // token from the base class.
             HashMap<String,Object> par = new HashMap<String,Object>();

             par.put("trigger", this);
             par.put("requesttype", "builds");
             par.put("token", getFormToken(request));




             // If no plan manager is available, both lists stay empty and the page still renders.
             if (this.getPlanManager()!=null) {
             for(TopLevelPlan p:this.getPlanManager().getAllPlansUnrestricted()){
                 // A plan counts as a template source when its custom configuration has the
                 // template-enabled key set to anything other than "false", ignoring case. Its
                 // jobs go into templates with value "name=key", e.g. job "Build" with key
                 // "PRJ-PL-JOB1" becomes "Build=PRJ-PL-JOB1" labelled "Build".
                 if(p.getBuildDefinition().getCustomConfiguration().get(Constants.SELECTED_TEMPLATE_ENABLED)!=null && !p.getBuildDefinition().getCustomConfiguration().get(Constants.SELECTED_TEMPLATE_ENABLED).equalsIgnoreCase("false")){
                for(Job j:p.getAllJobs()){
                    templates.add(new GenericBambooEntity(j.getName()+"="+j.getKey(),j.getName()));

                }
                 }else{
                     // Jobs of every other plan become selectable targets, with the job key as
                     // value and the job name as label.
                     for(Job j:p.getAllJobs()){
                    plans.add(new GenericBambooEntity(j.getKey(),j.getName()));
                }
                 }
             }
             }

             par.put("templates",templates);
             par.put("plans",plans);
             ConditionEvaluator eval = new ConditionEvaluator(this.getLicenseManager());
             // The license check only decides which page is rendered; both pages receive the same
             // model.
             if (!eval.evaluate(ConditionType.LICENSED)) {
                        this.getTemplateRenderer().render("templates/invalidLicense.vm", par, response.getWriter());
                    }else {



             this.getTemplateRenderer().render("templates/selectplans.vm", par, response.getWriter());
             }
              // Changes are applied only after the page has been written, and only for a submitted
              // form tagged "builds", the value this servlet places in the model; the deployments
              // servlet uses "deployments" with the same page. At least one job must be selected.
              if (isFormSubmit(request) && request.getParameter("submit-form")!=null &&request.getParameter("requesttype").equalsIgnoreCase("builds")
                      && request.getParameterValues("selectedplans")!=null) {

                  for (String aux : request.getParameterValues("selectedplans")) {

                      try {
                          LoggingServlet.warn("Setting template: " + request.getParameter("templateName") + " on environment " + aux);

                      // Each selected job is updated in its own transaction, so a failure on one
                      // job is caught and logged by the surrounding try while the loop moves on to
                      // the next.
                      this.getTransactionTemplate().execute(new TransactionCallback() {
                          @Override
                          public Object doInTransaction() {

                              // The submitted value is parsed as a plan key and the plan found is
                              // cast to a job; a null result means the job no longer exists, and
                              // it is skipped with a warning.
                              Job job = (Job) ConfigureBuildTemplates.this.getPlanManager().getPlanByKey(PlanKeys.getPlanKey(aux));
                              if(job == null) { LoggingServlet.warn("Selected job was removed already !"); }
                              else {
                                  BuildDefinition buildDefinition = job.getBuildDefinition();
                                // Each template setting is copied from the request parameter of
                                // the same name, except the list, which comes from "templateName";
                                // a parameter absent from the request is passed as null.
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.list",request.getParameter("templateName"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.artifacts",request.getParameter("custom.bamboo.template.artifacts"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.config",request.getParameter("custom.bamboo.template.config"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.order",request.getParameter("custom.bamboo.template.order"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.requirements",request.getParameter("custom.bamboo.template.requirements"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.states",request.getParameter("custom.bamboo.template.states"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.task",request.getParameter("custom.bamboo.template.task"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.triggers",request.getParameter("custom.bamboo.template.triggers"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.docker",request.getParameter("custom.bamboo.template.docker"));
                                buildDefinition.getCustomConfiguration().put( "custom.bamboo.template.variables",request.getParameter("custom.bamboo.template.variables"));

                                 // Persists the job together with its modified build definition
                                 // inside the transaction.
                                 ConfigureBuildTemplates.this.getBuildDefinitionManager().savePlanAndDefinition(job, buildDefinition);
                              }
                              return null;
                          }
                      });
                          } catch(Exception e) { LoggingServlet.error("Setting template failed on job " + aux, e); }

            }
        }
     }else {redirectToLogin(request,response);}
    
     }
}
