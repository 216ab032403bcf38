/*
 * Builds an HTML report, for signed-in users only, that sorts the jobs of every top-level plan
 * into three lists: jobs whose template setting names an existing template job, jobs whose setting
 * names none, and jobs with no template setting. doGet walks the cached plans, their stages and
 * their jobs, and loads each job in full through the plan manager. For each job it builds an HTML
 * fragment of plan variables and job artifacts, passing each value through escapeHtml, then
 * classifies the job by its custom configuration. The three lists go into one parameter map, and
 * the license check picks which Velocity template renders them. doPost simply reuses doGet.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.chains.Chain;
import com.atlassian.bamboo.chains.ChainStage;
import com.atlassian.bamboo.chains.cache.ImmutableChainStage;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinition;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.branch.ChainBranchManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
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
 * Marks the class for the Spring scanner so the constructor's imported host components are
 * injected at plugin start.
 */
@Scanned
public class TemplatesReportServlet extends CoreComponentsAbstractServlet {
	
	/**
	 * Each imported component is passed straight to the base class, which exposes them through the
	 * getters this servlet calls.
	 */
	@Autowired
	public TemplatesReportServlet(@ComponentImport PlanManager planManager,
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
		super(planManager,
				cachedPlanManager,
				pluginAccessor,
				transactionTemplate,
				taskConfigurationService,
				buildDefinitionManager,
				artifactDefinitionManager,
				serverLifecycleManager,
				deploymentProjectService,
				variableDefinitionManager,
				variableConfigurationService,
				notificationManager,
				licenseManager,
				environmentService,
				environmentTaskService,
				userManager,
				loginUriProvider,
				templateRenderer,
				eventPublisher,
				chainBranchManager,
				bandanaManager);
	}


	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// POST requests produce exactly the same report as GET.
		doGet(request, response);
	}

	@Override
	public void doGet(HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// A request with no remote user key is sent to the login page and nothing is rendered.
		if (getUserManager().getRemoteUserKey(request) == null) {
			redirectToLogin(request, response);
			return;
		}
		// The content type is set before any rendering so the writer emits UTF-8 HTML.
		response.setContentType("text/html;charset=utf-8");
		
		// A job can land in goodPlans more than once, once per matching template job, but it lands
		// in brokenPlans or notTemplated at most once.
		ArrayList<TemplatedPlanEntity> goodPlans = new ArrayList<TemplatedPlanEntity>();
		ArrayList<TemplatedPlanEntity> brokenPlans = new ArrayList<TemplatedPlanEntity>();
		ArrayList<TemplatedPlanEntity> notTemplated = new ArrayList<TemplatedPlanEntity>();
		
		HashMap<String, Object> par = new HashMap<String, Object>();
		// Both Velocity templates receive the servlet itself as "trigger" and an empty "eventText"
		// alongside the three lists.
		par.put("trigger", this);
		par.put("eventText", "");
		
		// Loop through plans and stages and verify those plans have a template
		for (ImmutableTopLevelPlan planChain: getCachedPlanManager().getPlans(ImmutableTopLevelPlan.class)) {
			for (ImmutableChainStage stage : planChain.getAllStages()) { 
				for (ImmutableJob immutableJob : stage.getJobs()) {
					// The cached job is only used for its key; the full Job is fetched to reach
					// its build definition and artifacts, and a key that no longer resolves is
					// skipped.
					Job job = (Job) this.getPlanManager().getPlanByKey(immutableJob.getPlanKey());
					if (job == null) continue;
					
					// Variables are read from the job's parent plan, so every job of one plan
					// shows the same variable list.
					List<VariableDefinition> sourceVariables = getVariableDefinitionManager().getPlanVariables(job.getParent());
					StringBuffer buf = new StringBuffer("<b>Variables:</b><br/>");
					for (VariableDefinition v1 : sourceVariables) {
						// Keys containing "password" or "secret", in any case, are left out of the
						// fragment; for example "DB_Password" is skipped while "DB_USER" is shown.
						if (!v1.getKey().toLowerCase().contains("password") && !v1.getKey().toLowerCase().contains("secret")) {
							buf.append("<div style='width: 100%'>" + escapeHtml(v1.getKey()) + "=" + escapeHtml(v1.getValue()) + "</div>");
						}
					}
					
					// The same fragment string is attached to whichever entity the job ends up in,
					// including broken and untemplated ones.
					buf.append("<b>Artifacts:</b><br/>");
					List<ArtifactDefinition> artifacts = getArtifactDefinitionManager().findArtifactDefinitionsByPlan(job);
					for (ArtifactDefinition artifact : artifacts) {
						buf.append("<div style='width: 100%'>" + escapeHtml(artifact.getName()) + "=" + escapeHtml(artifact.getCopyPattern()) + "</div>");
					}
					
					BuildDefinition buildDefinition = job.getBuildDefinition();
					Map<String, String> customConfiguration = buildDefinition.getCustomConfiguration();
					// Only a value containing "=" counts as configured; the template job key is
					// the text after the first "=" and before any second one, so
					// "Build=PROJ-PLAN-JOB1" selects "PROJ-PLAN-JOB1".
					if (customConfiguration.containsKey("custom.bamboo.template.list")
							&& customConfiguration.get("custom.bamboo.template.list").contains("=")) {
						// There is a valid configuration at this point
						String selectedKey = customConfiguration.get("custom.bamboo.template.list").split("=", -1)[1];
						// Each templated job found is logged at warn level through the logging
						// servlet, whatever its later classification.
						LoggingServlet.warn("Found a plan ( " + job.getKey() + " ) that has a template " + selectedKey);
						
						// The template plan key is the first two dash-separated parts of the job
						// key, for example "PROJ-PLAN-JOB1" gives "PROJ-PLAN". A key with fewer
						// than two parts names no template.
						String[] tokens = selectedKey.split("-");
						// A selected key such as "PROJ" with no dash yields one token, so the job
						// is recorded as broken without any plan lookup.
						if (tokens.length < 2) {
							brokenPlans.add(new TemplatedPlanEntity(job.getKey(), selectedKey, "Invalid - template missing", buf.toString()));
							continue;
						}
						String templateKey = tokens[0] + "-" + tokens[1];
						PlanKey planKey = PlanKeys.getPlanKey(templateKey);
						
						// A template plan key that resolves to no plan, or to a deleted one, makes
						// the job broken.
						Chain templateChain = (Chain) this.getPlanManager().getPlanByKey(planKey);
						if (templateChain == null) {
							brokenPlans.add(new TemplatedPlanEntity(job.getKey(), selectedKey, "Invalid - template missing", buf.toString()));
							continue;
						}
						// The size before the search is remembered so that the check after the
						// loops can tell whether any template job matched.
						int found = goodPlans.size();
						for (ChainStage chainTemplateStage : templateChain.getStages()) {
							for (Job templateJob : chainTemplateStage.getJobs()) {
								// Keys are compared after trimming and ignoring case. A job is
								// added once for each matching template job, and a job that
								// matches none counts as missing its template.
								if (selectedKey.trim().equalsIgnoreCase(templateJob.getKey().trim())) {
									goodPlans.add(new TemplatedPlanEntity(job.getKey(), selectedKey, "Template present", buf.toString()));										
								}
							}							
						}							
						// An unchanged size means no template job in any stage of the template
						// plan had the selected key.
						if (goodPlans.size() == found) {
							brokenPlans.add(new TemplatedPlanEntity(job.getKey(), selectedKey, "Invalid - template missing", buf.toString()));
						}
					}
					else {
						// Jobs without the setting, or with a value lacking "=", are recorded with
						// an empty template key.
						notTemplated.add(new TemplatedPlanEntity(job.getKey(), "", "Not templated", buf.toString()));
					}
				}
			}
		}
		
		par.put("goodPlans", goodPlans);
		par.put("notTemplated", notTemplated);
		par.put("brokenPlans", brokenPlans);
		
		// The license is checked only after all plans have been scanned, so the scan runs even
		// when the invalid-license page is shown.
		ConditionEvaluator eval = new ConditionEvaluator(getLicenseManager());
		if (!eval.evaluate(ConditionType.LICENSED)) {
			getTemplateRenderer().render("templates/invalidLicense.vm", par, response.getWriter());
			return;
		}
		else {
			// A licensed installation gets the report template with the same parameter map.
			getTemplateRenderer().render("templates/reports/template.builds.vm", par, response.getWriter());
			return;
		}
	}	

	/**
	 * Escapes the five HTML-special characters, for example "a<b" becomes "a&lt;b". A null input
	 * gives the text "null", which is what plain string concatenation would print.
	 */
	private static String escapeHtml(String text) {
		// Checked first because the loop below would fail on a null reference.
		if (text == null) {
			return "null";
		}
		// The builder starts at the input length, which is exact when no character needs escaping
		// and grows otherwise.
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				// Every other character, including non-ASCII ones, is copied unchanged.
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
