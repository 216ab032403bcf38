/*
 * Serves a page where a user picks a deployment environment marked as a template and links other
 * environments to it. Each request checks login and access, then walks every deployment project's
 * environments. Environments with an "IS_TEMPLATE" variable become template choices, and every
 * environment becomes a selectable target. The result is shown through the same selection page as
 * the builds variant, or a license error page. A submitted form for deployments stores the chosen
 * template name as a "LINKED_TEMPLATE_ID" variable on each selected environment, replacing any
 * existing one.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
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
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.ixmezo.bamboo.base.CoreComponentsAbstractServlet;
import org.ixmezo.bamboo.conditions.ConditionEvaluator;
import org.ixmezo.bamboo.conditions.ConditionType;
import org.ixmezo.bamboo.entities.GenericBambooEntity;

@Scanned
public class ConfigureEnvironmentTemplates   extends CoreComponentsAbstractServlet {
    
    /**
     * Receives every host component through Spring injection and passes them to the base class,
     * whose getters this servlet uses.
     */
    @Autowired
    public ConfigureEnvironmentTemplates(@ComponentImport PlanManager planManager, @ComponentImport CachedPlanManager cachedPlanManager, @ComponentImport PluginAccessor pluginAccessor, @ComponentImport TransactionTemplate transactionTemplate, @ComponentImport TaskConfigurationService taskConfigurationService,

            @ComponentImport BuildDefinitionManager buildDefinitionManager, @ComponentImport ArtifactDefinitionManager artifactDefinitionManager, @ComponentImport ServerLifecycleManager serverLifecycleManager, @ComponentImport DeploymentProjectService deploymentProjectService,
            @ComponentImport VariableDefinitionManager variableDefinitionManager, @ComponentImport VariableConfigurationService variableConfigurationService,
            @ComponentImport NotificationManager notificationManager, @ComponentImport PluginLicenseManager licenseManager, @ComponentImport EnvironmentService environmentService, @ComponentImport EnvironmentTaskService environmentTaskService,
            @ComponentImport UserManager userManager, @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport TemplateRenderer templateRenderer, @ComponentImport EventPublisher eventPublisher,
            @ComponentImport ChainBranchManager chainBranchManager, @ComponentImport BandanaManager bandanaManager ) {
        
        super(planManager, cachedPlanManager, pluginAccessor, transactionTemplate, taskConfigurationService,buildDefinitionManager, artifactDefinitionManager, serverLifecycleManager, deploymentProjectService, variableDefinitionManager, variableConfigurationService, notificationManager, licenseManager, environmentService, environmentTaskService, userManager, loginUriProvider, templateRenderer, eventPublisher, chainBranchManager, bandanaManager);

    }

    /**
     * POST is handled exactly like GET, including applying a submitted form.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    public void doGet(final HttpServletRequest request, HttpServletResponse response) throws IOException {

        
        // Without a logged-in user the request is redirected to login and ends here.
        UserKey username = this.getUserManager().getRemoteUserKey(request);
        if(username == null) {
            redirectToLogin(request, response);
            return;
        }
        Object o = this.getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "org.ixmezo.system.header");
        // Access requires the global Bandana flag to read "true" in any case, or a system
        // administrator; otherwise the final else redirects to login.
        if((o != null && o.toString().equalsIgnoreCase("true"))||this.getUserManager().isSystemAdmin(username)) {
            
        response.setContentType("text/html;charset=utf-8");

             ArrayList<GenericBambooEntity> templates = new ArrayList<GenericBambooEntity>();
             ArrayList<GenericBambooEntity> plans=new ArrayList<GenericBambooEntity>();
             HashMap<String,Object> par = new HashMap<String,Object>();

             par.put("trigger", this);
             // Tags the shared selection page as the deployments variant; the submit check below
             // requires this same value back.
             par.put("requesttype", "deployments");
             par.put("token", getFormToken(request));
             List<DeploymentProject> deploymentProjects = this.getDeploymentProjectService().getAllDeploymentProjects();
          
 
           
             // Every environment of every deployment project is visited, so the lists grow with
             // the total number of environments.
             for(DeploymentProject d:deploymentProjects){    
                 
                   
                for(Environment currentEnv: d.getEnvironments())
            {     
                List<VariableDefinition> currentVariables = this.getVariableDefinitionManager().getDeploymentEnvironmentVariables(currentEnv.getId());
                for(VariableDefinition v:currentVariables){
                    // Only the key is checked, exactly and case-sensitively; the variable's value
                    // is ignored. Project "App" with environment "Prod" yields "App/Prod" as both
                    // value and label, added once per matching variable.
                    if(v.getKey().equals("IS_TEMPLATE")) {
                        
                        templates.add(new GenericBambooEntity(d.getName()+"/"+currentEnv.getName(),d.getName()+"/"+currentEnv.getName()));}
                }
                // Every environment, template or not, is a target whose value is its numeric id as
                // text, e.g. id 42 becomes "42", labelled "App/Prod".
                plans.add(new GenericBambooEntity(""+currentEnv.getId(),d.getName()+"/"+currentEnv.getName()));
                 }
                   
               
             }
           

             par.put("templates",templates);
             par.put("plans",plans);
             ConditionEvaluator eval = new ConditionEvaluator(this.getLicenseManager());
             // The license result only picks which page is rendered from the same model.
             if (!eval.evaluate(ConditionType.LICENSED)) {
                        this.getTemplateRenderer().render("templates/invalidLicense.vm", par, response.getWriter());
                    }else {



             this.getTemplateRenderer().render("templates/selectplans.vm", par, response.getWriter());
             }
              // Runs after the page is written, only for a submitted "deployments" form with at
              // least one environment selected.
              if (isFormSubmit(request) && request.getParameter("submit-form")!=null &&request.getParameter("requesttype").equalsIgnoreCase("deployments")
                      && request.getParameterValues("selectedplans")!=null) {

                  for (String aux : request.getParameterValues("selectedplans")) {
                      
                         try{
                             LoggingServlet.warn("Setting template: "+request.getParameter("templateName")+" on environment "+aux);
                             // The selected value is parsed back into the environment id; a
                             // non-numeric value throws and lands in the catch, where the retry
                             // fails the same way and is logged.
                             this.getVariableConfigurationService().createVariableForEnvironment(Long.parseLong(aux),"LINKED_TEMPLATE_ID",request.getParameter("templateName"));
                         }catch(Exception e) { 
                             // the variable probably exists already: replace it
                             try{
                                 
                                 // Fallback path: every variable on the environment whose key
                                 // matches "LINKED_TEMPLATE_ID" in any case is deleted before the
                                 // variable is created again.
                                 List<VariableDefinition> variables = this.getVariableDefinitionManager().getDeploymentEnvironmentVariables(Long.parseLong(aux));
                                 for(VariableDefinition variable:variables) {
                                     if(variable.getKey().equalsIgnoreCase("LINKED_TEMPLATE_ID")) {
                                      this.getVariableConfigurationService().deleteVariableDefinition(variable);
                                     }
                                 }
                                 LoggingServlet.warn("Setting template: "+request.getParameter("templateName")+" on environment "+aux);
                                 // Recreates the link with the submitted template name; a failure
                                 // here is logged and the loop continues with the next
                                 // environment.
                                 this.getVariableConfigurationService().createVariableForEnvironment(Long.parseLong(aux),"LINKED_TEMPLATE_ID",request.getParameter("templateName"));
                                 
                             } catch(Exception e1) { LoggingServlet.error("Setting template failed on environment " + aux, e1); }
                          } 
            }
        }
     }else {redirectToLogin(request,response);}
    
     }
}
