/*
 * Keeps Bamboo build jobs in step with the template jobs they select through their
 * "custom.bamboo.template.list" setting. Both event handlers lead to a replicateAllBuildProjects
 * overload. That overload may pause the server, then holds the sync lock while doReplication runs,
 * and restores the thread's authentication afterwards. doReplication first scans every plan in one
 * transaction to map each child job to its template job. It then runs mergeConfigurations once per
 * child, each in its own transaction, so that a child whose template is itself a pending child
 * comes later. mergeConfigurations reads the child's own flags and merges triggers, tasks,
 * requirements, Docker settings, custom configuration, variables and artifacts, saving and
 * invalidating caches along the way.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.ServerLifecycleState;
import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.build.DefaultJob;
import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.chains.Chain;
import com.atlassian.bamboo.chains.ChainStage;
import com.atlassian.bamboo.chains.cache.ImmutableChainStage;
import com.atlassian.bamboo.deployments.environments.requirement.EnvironmentRequirementService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.event.BuildConfigurationUpdatedEvent;
import com.atlassian.bamboo.event.ChainCreatedEvent;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinition;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionImpl;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.artifact.ArtifactSubscriptionManager;
import com.atlassian.bamboo.plan.branch.ChainBranchManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plan.cache.ImmutablePlanCacheService;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.security.acegi.acls.HibernateMutableAclService;
import com.atlassian.bamboo.task.TaskConfigurationService;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskManager;
import com.atlassian.bamboo.trigger.TriggerConfigurationService;
import com.atlassian.bamboo.trigger.TriggerTypeManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementSet;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementSetImpl;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.event.Event;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.acegisecurity.Authentication;
import org.acegisecurity.context.SecurityContextHolder;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixmezo.bamboo.conditions.ConditionEvaluator;
import org.ixmezo.bamboo.conditions.ConditionType;
import org.ixmezo.bamboo.events.BuildReplicationEvent;
import org.ixmezo.bamboo.servlets.LoggingServlet;

@Scanned
public class BuildConfigurationListener extends TemplateConfigurationListener {
	/**
	 * Monitor for both replicateAllBuildProjects overloads, so only one replication run holds it
	 * at a time on this instance; doReplication's shared replications map relies on that.
	 */
	String sync = "";
	/**
	 * Set from the event source text; mergeConfigurations reads each job's own
	 * "org.ixmezo.artifacts" setting into a local of the same name instead.
	 */
	boolean overwriteArtifacts = false;
	/**
	 * Child job to template job, rebuilt at the start of each doReplication call; entries are
	 * removed as their merges finish, and the merge loop ends when the map is empty.
	 */
	HashMap<Job,Job> replications = new HashMap<Job,Job>();
	/**
	 * Filled lazily by getTaskManager on first use.
	 */
	private TaskManager taskManager;

	/**
	 * All components go straight to the superclass; the getters used below come from there.
	 */
	@Autowired
	public BuildConfigurationListener(@ComponentImport PlanManager planManager,
			@ComponentImport ImmutablePlanCacheService immutablePlanCacheService,
			@ComponentImport CachedPlanManager cachedPlanManager, @ComponentImport PluginAccessor pluginAccessor,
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
			@ComponentImport EnvironmentTaskService environmentTaskService, @ComponentImport UserManager userManager,
			@ComponentImport LoginUriProvider loginUriProvider, @ComponentImport TemplateRenderer templateRenderer,
			@ComponentImport EventPublisher eventPublisher, @ComponentImport ChainBranchManager chainBranchManager,
			@ComponentImport BandanaManager bandanaManager,
			@ComponentImport TriggerConfigurationService triggerConfigurationService,
			@ComponentImport TriggerTypeManager triggerTypeManager,
			@ComponentImport EnvironmentRequirementService environmentRequirementService,
			@ComponentImport BambooAuthenticationContext authenticationContext,
			@ComponentImport HibernateMutableAclService aclService,
			@ComponentImport ArtifactSubscriptionManager artifactSubscriptionManager) {

		super(planManager, immutablePlanCacheService, cachedPlanManager, pluginAccessor, transactionTemplate,
				taskConfigurationService, buildDefinitionManager, artifactDefinitionManager, serverLifecycleManager,
				deploymentProjectService, variableDefinitionManager, variableConfigurationService, notificationManager,
				licenseManager, environmentService, environmentTaskService, userManager, loginUriProvider,
				templateRenderer, eventPublisher, chainBranchManager, bandanaManager, triggerConfigurationService,
				triggerTypeManager,environmentRequirementService,authenticationContext,aclService,artifactSubscriptionManager);
	}
 
    /**
     * Builds a fresh definition for job from the template's name, location, copy pattern and
     * shared flag, with job as producer; nothing else is copied.
     */
    private ArtifactDefinition convertDefinition(ArtifactDefinition artifactDefinition,Job job) {
    	ArtifactDefinitionImpl definition = new ArtifactDefinitionImpl();
    	definition.setName(artifactDefinition.getName());
    	definition.setLocation(artifactDefinition.getLocation());
    	definition.setCopyPattern(artifactDefinition.getCopyPattern());
    	definition.setSharedArtifact(artifactDefinition.isSharedArtifact());
    	definition.setProducerJob(job);
        return definition;
    }
    /**
     * Space-separated name, location and copy pattern, used only in warning text.
     */
    private String printDefinition(ArtifactDefinition artifactDefinition) {
    	return artifactDefinition.getName()+" "+artifactDefinition.getLocation()+" "+artifactDefinition.getCopyPattern();
    }
    /**
     * Logs the map as a whole, then one debug line per entry.
     */
    private void logMap(Map map) {
    	LoggingServlet.debug(map.toString());
		for(Object key:map.keySet()) {
			LoggingServlet.debug("["+key+"] = ["+map.get(key)+"]");
		}
    }
    /**
     * Returns true if the set already holds a non-plugin requirement with the same key (compared
     * with equals), or a plugin requirement whose regex flag, module key, match type, match value,
     * key and owner id all compare == with the given one. Every match is counted; there is no
     * early exit.
     */
    private boolean checkRequirement(RequirementSet requirementSet,Requirement requirement) {
    	boolean duplicate = false;
    	for(Requirement aux:requirementSet.getRequirements()) {
    		if(aux.getKey().equals(requirement.getKey()) && !aux.belongsToPlugin()) {
    			duplicate = true;
    		}
    	}
    	for(Requirement aux:requirementSet.getRequirements()) {
    		if(aux.belongsToPlugin()) {
    			if(requirement.isRegexMatch() == aux.isRegexMatch() 
    				&& requirement.getPluginModuleKey() == aux.getPluginModuleKey() 
    				&& requirement.getTypeOfMatch() == aux.getTypeOfMatch() 
    				&& requirement.getMatchValue() == aux.getMatchValue() 
    				&& requirement.getKey() == aux.getKey() 
    				&& requirement.getOwnerId() == aux.getOwnerId()
    				) {
    				duplicate = true;
    			}
    		}
    	}
      	return duplicate;
    }
    /**
     * False when the key is missing, empty, or "false" in any letter case; any other value, such
     * as "true" or "yes", gives true.
     */
    private boolean getSetting(Map<String, String> customConfiguration,String key) {
    	boolean enabled = true;
    	if (customConfiguration.get(key) == null
    			||customConfiguration.get(key).equalsIgnoreCase("false")
    			||customConfiguration.get(key).length()==0) {
    		enabled = false;
    	}
    	return enabled;
    }
	/**
	 * Must run inside a transaction, since the manager calls save and reload plan state. The order
	 * matters: triggers are saved first, then the task and requirement changes are saved and the
	 * cache is invalidated, requirements are recomputed from the saved tasks, variables are
	 * merged, and artifacts come last.
	 */
	private void mergeConfigurations(Job templateJob,Job job) {
		Map<String,String> customConfiguration = job.getBuildDefinition().getCustomConfiguration();
		// Runs the manager calls below with system authority rather than the current thread's
		// user; replicateAllBuildProjects gives the thread its own authentication back.
		SecurityContextHolder.getContext().setAuthentication(BambooPermissionManager.SYSTEM_AUTHORITY);
		// A local of the same name as the field hides it for the rest of this method.
		boolean overwriteArtifacts = getSetting(customConfiguration,"org.ixmezo.artifacts");
    	boolean stateTask = getSetting(customConfiguration,"custom.bamboo.template.task");
    	boolean stateVars = getSetting(customConfiguration,"custom.bamboo.template.variables");
    	boolean stateTriggers = getSetting(customConfiguration,"custom.bamboo.template.triggers");
    	boolean stateDocker = getSetting(customConfiguration,"custom.bamboo.template.docker");
    	boolean stateArtifacts = getSetting(customConfiguration,"custom.bamboo.template.artifacts");
    	boolean stateStates = getSetting(customConfiguration,"custom.bamboo.template.states");
    	boolean stateRequirements = getSetting(customConfiguration,"custom.bamboo.template.requirements");
    	boolean config = getSetting(customConfiguration,"custom.bamboo.template.config");
    	
    	// Uses the same test as getSetting, but selects between two engine modes: an absent, empty
    	// or "false" order setting gives CLASS_1_MERGE_ENGINE, and anything else gives
    	// CLASS_2_MERGE_ENGINE.
    	int stateOrder = MergeBuildTasksEngine.CLASS_2_MERGE_ENGINE;
    	if (customConfiguration.get("custom.bamboo.template.order")==null
    			||customConfiguration.get("custom.bamboo.template.order").equalsIgnoreCase("false")
    			||customConfiguration.get("custom.bamboo.template.order").length()==0) {
    		stateOrder = MergeBuildTasksEngine.CLASS_1_MERGE_ENGINE;
    	}
		BuildDefinition bd = job.getBuildDefinition();
		List <TaskDefinition> tasks = bd.getTaskDefinitions();
		List <TaskDefinition> newTasks = new LinkedList<TaskDefinition>();
		List <TaskDefinition> templateTaskDefinition = templateJob.getBuildDefinition().getTaskDefinitions();
		// Only non-plugin requirements are copied into the new set. Plugin-owned ones are
		// regenerated from the tasks by calculateRequirementsForTaskDefinition after the save.
		RequirementSetImpl newRequirementSet = new RequirementSetImpl();
		//get original requirements set 
		RequirementSet requirementSetToClone = job.getRequirementSet();
		for(Requirement requirement:requirementSetToClone.getRequirements()) {
			if (!requirement.belongsToPlugin()) {
				RequirementImpl newRequirement = new RequirementImpl(requirement);
				newRequirementSet.addRequirement(newRequirement);
			}
		}

		// Triggers are merged and the parent chain is saved before anything else, independent of
		// the task setting.
		if (stateTriggers) {
			TriggerMergingEngine.mergeBuildTriggers(templateJob, job,getTriggerConfigurationService(),getTriggerTypeManager());
			getPlanManager().savePlan(job.getParent());
		}
		// With task merging off, newTasks is the job's own list. setTaskDefinitions is then not
		// called, so the tasks stay as they are.
		MergeBuildTasksEngine eng = new MergeBuildTasksEngine(stateOrder);
		if (stateTask) {
			// stateStates is passed so the engine can keep the child's task states; the engine
			// decides how.
			newTasks = eng.merge(tasks, templateTaskDefinition,stateStates);
		} else {
			newTasks = tasks;
		}
		// Template requirements are appended after the job's, and checkRequirement skips any whose
		// key the job already uses.
		requirementSetToClone = templateJob.getRequirementSet();
		for(Requirement requirement:requirementSetToClone.getRequirements()) {
			if (!requirement.belongsToPlugin() && !checkRequirement(newRequirementSet, requirement)) {
				RequirementImpl newRequirement = new RequirementImpl(requirement);
				newRequirementSet.addRequirement(newRequirement);
			}
		}
		// Merges the template's Docker configuration into bd in place, and saves it right away.
		if (stateDocker) {
			DockerAgentMergingEngine.merge(templateJob.getBuildDefinition(),bd);
			getBuildDefinitionManager().savePlanAndDefinition(job, job.getBuildDefinition());
		}
		// Copies every template custom setting whose key does not contain
		// "custom.bamboo.template". This keeps the child's own flags and template selection, while
		// other keys overwrite the child's values of the same name.
		if (config) {
			logMap(templateJob.getBuildDefinition().getCustomConfiguration());
			for(String key:templateJob.getBuildDefinition().getCustomConfiguration().keySet()) {
				if (!key.contains("custom.bamboo.template")) {
					String value = templateJob.getBuildDefinition().getCustomConfiguration().get(key);
					bd.getCustomConfiguration().put(key, value);
				}
			}
			logMap(job.getBuildDefinition().getCustomConfiguration());
		}
		// Turning on tasks alone also replaces the requirement set, so the template's requirements
		// are added along with the merged tasks.
		if (stateRequirements || stateTask) {
			job.setRequirementSet(newRequirementSet);
		}
		if (stateTask) {
			bd.setTaskDefinitions(newTasks);
		}
		// This saves, invalidates the cache for the job key and what depends on it, and publishes
		// an update event. Task definitions are then re-read from the saved job.
		getBuildDefinitionManager().savePlanAndDefinition(job, bd);
        getImmutablePlanCacheService().cascadeInvalidate(job.getPlanKey());
		getEventPublisher().publish(new BuildConfigurationUpdatedEvent(this, job.getPlanKey()));
		getPlanManager().savePlan(job);	
		tasks = job.getBuildDefinition().getTaskDefinitions();
		
		// Recomputes plugin requirements for each saved task and saves after each one. This puts
		// back what the rebuilt requirement set left out.
		for (TaskDefinition task:tasks) {
			getTaskManager().calculateRequirementsForTaskDefinition(job,task);
			getBuildDefinitionManager().savePlanAndDefinition(job, job.getBuildDefinition());
		}
		// Variables are merged only after the job and its definition have been saved.
		if (stateVars) {
			VariableMergingEngine.mergeBuildVariables(templateJob, job,getVariableDefinitionManager(),getVariableConfigurationService());
		}
		//Add artifacts - add only if the artifact is present in the template plan 
		List<ArtifactDefinition> artifacts = new ArrayList<ArtifactDefinition>();
		if (stateArtifacts) {
			// In this branch, child artifact names carry a key suffix. Child artifacts are kept
			// only when the template has a matching artifact, and template artifacts the child
			// lacks are added under the child's key. arts holds the base names already kept.
			if(overwriteArtifacts) {
				//do not add existing id definition do not override others
				HashSet<String> arts = new HashSet<String>();
				List<ArtifactDefinition> templateArtifacts = getArtifactDefinitionManager().findArtifactDefinitionsByPlan(templateJob);
				List<ArtifactDefinition> jobArtifacts = getArtifactDefinitionManager().findArtifactDefinitionsByPlan(job);
				for (ArtifactDefinition artifact:jobArtifacts) {
					String name ;
					// A name ending in three dash-separated alphanumeric parts counts as carrying
					// a key; for example "dist-PROJ-TPL-JOB1" gives the base name "dist".
					if (artifact.getName().matches("(.*)-([a-zA-Z0-9]*)-([a-zA-Z0-9]*)-([a-zA-Z0-9]*)$")) { //generated name
						name = artifact.getName().replaceAll("(.*)-([a-zA-Z0-9]*)-([a-zA-Z0-9]*)-([a-zA-Z0-9]*)$" , "$1");
						// Removes any sibling with the same base name and the template's key, when
						// the current artifact carries the job key. It also removes any sibling
						// named exactly by the base name. The current artifact is then renamed to
						// base name plus "-" plus the job key.
						for (ArtifactDefinition auxArtifact:jobArtifacts) {
							String auxname = auxArtifact.getName().replaceAll("(.*)-([a-zA-Z0-9]*)-([a-zA-Z0-9]*)-([a-zA-Z0-9]*)$" , "$1"); //remove hash
							if (artifact.getName().contains(job.getKey()) && auxArtifact.getName().contains(templateJob.getKey()) && auxname.equals(name)) { 
								getArtifactDefinitionManager().removeArtifactDefinition(auxArtifact);
								arts.remove(name);
								LoggingServlet.debug("Replacing "+auxArtifact.getName()+" with "+artifact.getName());
							}
							if (auxArtifact.getName().equals(name)) { 
								getArtifactDefinitionManager().removeArtifactDefinition(auxArtifact);
								arts.remove(name);
								LoggingServlet.debug("Replacing "+auxArtifact.getName()+" with "+artifact.getName());
							}
						}
						artifact.setName(name+"-"+job.getKey());
					} else {
						name = artifact.getName();
						// The test does not depend on auxArtifact. So a name without "-" plus the
						// template key becomes name plus "-" plus the job key, provided the
						// template has at least one artifact, while name stays unsuffixed for the
						// lookups below.
						for (ArtifactDefinition auxArtifact:templateArtifacts) {
							String aname = artifact.getName().replace("-"+templateJob.getKey(),"");
							if (aname.equals(name)) { 
								artifact.setName(aname+"-"+job.getKey());
							}
						}
					}
					// A second child artifact with a base name already kept is deleted from the
					// job and not kept.
					if (arts.contains(name)) {
						getArtifactDefinitionManager().removeArtifactDefinition(artifact);
						LoggingServlet.debug("Processing remove duplicate ArtifactDefinition from job "+artifact.toString());
						continue; //skip these artifacts
					}
					// The suffixed template name is tried first, then the plain base name. The
					// child artifact is kept only if either exists on the template.
					ArtifactDefinition ad = getArtifactDefinitionManager().findArtifactDefinition(templateJob, name+"-"+templateJob.getKey());
					if (ad == null) {
						ad = getArtifactDefinitionManager().findArtifactDefinition(templateJob, name);
					}
					if (ad!=null) {
						artifacts.add(artifact);
						arts.add(name);
					}
				}
				// For example, the template artifact "dist-PROJ-TPL-JOB" with the job
				// "PROJ-APP-JOB" becomes aname "dist". If neither "dist" nor "dist-PROJ-APP-JOB"
				// is already kept, a copy named "dist-PROJ-APP-JOB" is added.
				for (ArtifactDefinition artifact:templateArtifacts) {
					try {
					String aname = artifact.getName().replace("-"+templateJob.getKey(),"");
					//check if the new template has artifact
					boolean ad = arts.contains(aname) || arts.contains(aname+"-"+job.getKey());
					if (!ad) { 
						String name = artifact.getName().replace("-"+templateJob.getKey(),"")+"-"+job.getKey();
						if (!arts.contains(name)) {
							ArtifactDefinition aux = convertDefinition(artifact,job);
							aux.setName(name);
							arts.add(aname);
							artifacts.add(aux);
						} else {
							LoggingServlet.warn("Artifact definition not unique "+printDefinition(artifact));
						}
					} 
					} catch (Exception e) {
					
						LoggingServlet.error(e.getMessage(),e);
					}
				}
				// An empty result removes every artifact definition of the job; otherwise the
				// collected list is saved.
				if (artifacts.size()==0) {
					getArtifactDefinitionManager().removeArtifactDefinitionsByPlan(job);
				} else {
					getArtifactDefinitionManager().saveArtifactDefinitions(artifacts);
				}
			} else {
				
				// In this branch, names are compared as they are. Child artifacts whose name also
				// exists on the template are kept once per name, and template artifacts the child
				// lacks are copied in.
				artifacts = new ArrayList<ArtifactDefinition>();
				//do not add existing id definition do not override others
				HashSet<String> arts = new HashSet<String>();
				//copy artifact definitions from templates that are present in the child also
				for (ArtifactDefinition artifact:job.getArtifactDefinitions()) {
					ArtifactDefinition ad = getArtifactDefinitionManager().findArtifactDefinition(templateJob, artifact.getName());
					if (ad!=null && !arts.contains(artifact.getName())) {
						artifacts.add(artifact);
						arts.add(artifact.getName());
					}
				}
				//add new template definitions if not present
				getArtifactDefinitionManager().findArtifactDefinitionsByPlan(job);
				// If the child has no artifact by this name, a copy is added only when the name is
				// unique in the chain; otherwise a warning is logged. If the child has one, its
				// location, pattern and shared flag are set from the template.
				for (ArtifactDefinition artifact:templateJob.getArtifactDefinitions()) {
					try {
						ArtifactDefinition ad = getArtifactDefinitionManager().findArtifactDefinition(job, artifact.getName());
						if (ad == null) {
							if (getArtifactDefinitionManager().isArtifactDefinitionNameUniqueInChain(artifact)) {
								artifacts.add(convertDefinition(artifact,job)); 
							} else {
								LoggingServlet.warn("Artifact definition not unique "+printDefinition(artifact));
							}
						} else { //modify properties if same name exists on child update properties from template
							ad.setLocation(artifact.getLocation());
							ad.setCopyPattern(artifact.getCopyPattern());
							ad.setSharedArtifact(artifact.isSharedArtifact());
						}
					} catch (Exception e) {
						LoggingServlet.error(e.getMessage(),e);
					}
				}			
				if (artifacts.size()==0) {
					getArtifactDefinitionManager().removeArtifactDefinitionsByPlan(job);
				} else {
					getArtifactDefinitionManager().saveArtifactDefinitions(artifacts);
				}
			}
		}
		// One summary line per merged job, with the build key padded to 30 characters and the flag
		// values and resulting counts after it.
		LoggingServlet.warn(String.format("%30s", job.getBuildKey()) +
				" Tasks merge["+stateTask+"]"+
				" Tasks["+job.getBuildDefinition().getTaskDefinitions().size()+"]"+
				"Preserve states[ "+stateStates+"] "+
				"Triggers["+stateTriggers+"]"+ 
				" Requirements[ "+stateRequirements+"]"+"=>"+job.getRequirementSet().getRequirements().size()+
				" Artifacts[ "+stateArtifacts+"]"+"=>"+artifacts.size()+
				" Docker["+stateDocker+"]"+"=>"+
				templateJob.getBuildDefinition().getDockerPipelineConfiguration().isEnabled()+
				" to "+job.getBuildDefinition().getDockerPipelineConfiguration().isEnabled());

	}
	/**
	 * Looked up once from the Spring container by bean name and cached in the field.
	 */
	public TaskManager getTaskManager() {
		if (taskManager == null) {
			this.taskManager = (TaskManager) ContainerManager.getComponent("taskManager");
		}
		return this.taskManager;
	}
	
	/**
	 * An empty filterkey accepts every template, and a null jobFilter accepts every job. The scan
	 * runs in one transaction, and each merge then runs in its own.
	 */
	private void doReplication(final String filterkey,final String jobFilter) {
		replications = new HashMap<Job,Job>();
		getTransactionTemplate().execute(new TransactionCallback() {
		    public Object doInTransaction() {
				for (ImmutableTopLevelPlan planChain : getCachedPlanManager().getPlansUnrestricted()) {
					for (ImmutableChainStage stage : planChain.getAllStages()) {
							for (ImmutableJob immutableJob : stage.getJobs()) {
								Job job = (Job) getPlanManager().getPlanByKey(immutableJob.getPlanKey());
								// The job filter is compared case-insensitively with the job's
								// short key from the plan cache.
								if (job!=null && (jobFilter==null || (jobFilter!=null && jobFilter.equalsIgnoreCase(immutableJob.getKey())))) {
									BuildDefinition buildDefinition = job.getBuildDefinition();
									Map<String, String> customConfiguration = buildDefinition.getCustomConfiguration();
									if (customConfiguration.containsKey("custom.bamboo.template.list")&& 
											customConfiguration.get("custom.bamboo.template.list").contains("=")) { 
										// The text after the first "=" is the selected template
										// job key, e.g. "x=PROJ-TPL-JOB" gives "PROJ-TPL-JOB". A
										// key without "-" is skipped.
										String selectedKey = customConfiguration.get("custom.bamboo.template.list").split("=", -1)[1];
										if (!filterkey.isEmpty() && !(selectedKey + "-").startsWith(filterkey + "-")) {
											LoggingServlet.debug("Skipping plan as template is not matching filter "+filterkey);
											continue;
										}
										// The template chain key is the first two dash parts, so
										// "PROJ-TPL-JOB" looks up the chain "PROJ-TPL". A missing
										// chain skips this job.
										String[] tokens = selectedKey.split("-");
										if (tokens.length < 2) continue;
										String templateKey = tokens[0]+"-"+tokens[1];
										PlanKey planKey = PlanKeys.getPlanKey(templateKey);
										Chain templateChain =  (Chain) getPlanManager().getPlanByKey(planKey);
										if (templateChain==null) continue;
										for (ChainStage chainTemplateStage : templateChain.getStages()) {
											for (Job templateJob:chainTemplateStage.getJobs()) {
												// Only a template job whose key equals the selected
												// key, ignoring case and surrounding spaces, is
												// recorded. If none matches, the child is not
												// replicated.
												if (selectedKey.trim().equalsIgnoreCase(templateJob.getKey().trim())) {
													replications.put(job,templateJob);
												}
											}
										}
									}
								}
							}
					}
				}
	            return null;
	    	}
	    });
		// Each pass merges every job whose template is not itself a pending key. For example, with
		// A to B and B to C, B merges in the first pass and A in the next, whatever the map's
		// iteration order. Removal happens after the pass, so keys are never deleted during
		// iteration.
		while (!replications.isEmpty()) {
			boolean onedone = false;
			HashSet<Job> deleted = new HashSet<Job>();
			for (final Job aux:replications.keySet()) {
				// replicate a job only once its own template is no longer waiting for replication
				if (replications.get(replications.get(aux))==null|| deleted.contains(aux)) {
					getTransactionTemplate().execute(new TransactionCallback() {
					    public Object doInTransaction() {
					    	mergeConfigurations(replications.get(aux),aux);
					    	return null;
					    }
					});
					LoggingServlet.warn("Replicated "+aux.getKey() + " that has a template "+replications.get(aux).getKey()+" still to do ... "+(replications.size()-deleted.size()));
					deleted.add(aux);
					onedone = true;
				}
			}
			// If no job qualified, as in a cycle such as A to B and B to A, the first job in
			// iteration order is merged anyway. Each pass therefore removes at least one entry,
			// and the loop ends.
			if (!onedone) {
				if (!replications.isEmpty()) {
					for (final Job aux:replications.keySet()) {
						getTransactionTemplate().execute(new TransactionCallback() {
						    public Object doInTransaction() {
						    	mergeConfigurations(replications.get(aux),aux);
						    	return null;
						    }
						});
						deleted.add(aux);
						onedone = true;
						break;
					}
				}
			}
			for (Job aux:deleted) {
				replications.remove(aux);
				LoggingServlet.warn("Completed replication "+aux.getKey() + " left ... "+replications.size());
			}
		}
	}
	
    /**
     * The event source's text controls the run. "artifacts" sets the field, "pause" pauses the
     * server, and every plan is replicated with no filters.
     */
    public void replicateAllBuildProjects(Event event) {
		if(event.getSource().toString().contains("artifacts")) {
			this.overwriteArtifacts = true;
		}
    	boolean pause = true;
		LoggingServlet.warn("Received event: ["+event.getSource().toString()+"]");
        if(!event.getSource().toString().contains("pause")) {
        	pause = false;
        }
        LoggingServlet.debug("System pause: "+pause);
        if(pause) {
        	this.getServerLifecycleManager().pauseServer();
        }
        int k = 0;
        // The counter only advances while the server is still PAUSING, so the wait lasts at most
        // about 300 one-second polls. After that, replication goes ahead even if pausing has not
        // finished.
        while ((this.getServerLifecycleManager().getServerLifecycleState().equals(ServerLifecycleState.PAUSING)) && k++ < 300 && pause) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
				LoggingServlet.error(ex.getMessage(),ex);
            }
        }
        synchronized (this.sync) {
        	// Saved because mergeConfigurations switches the thread to system authority; the
        	// finally block puts it back even if replication throws.
        	Authentication previous = SecurityContextHolder.getContext().getAuthentication();
        	try {
        		doReplication("",null);
        	} catch (Exception e) {
        		LoggingServlet.error("Received BuildConfigurationUpdatedEvent error ", e);
        	} finally {
        		SecurityContextHolder.getContext().setAuthentication(previous);
        	}
        }
        // The server is resumed whether or not replication succeeded, since the exception is
        // caught above.
        if(pause) {
        	this.getServerLifecycleManager().resumeServer();
        }
    }
  
    /**
     * A job key is resolved to its parent chain, and the chain's own settings decide whether to
     * run. A missing plan does nothing.
     */
    public void replicateAllBuildProjects(final PlanKey key,String jobFilter) {
		LoggingServlet.warn("Received replicateAllBuildProjects event  "+key+" job filter "+jobFilter);
		Plan p = getPlanManager().getPlanByKey(key);
		if (p instanceof DefaultJob) {
			p = ((DefaultJob)p).getParent();
		} else if (p==null) {
			return;
		}
        boolean state =  true;
        boolean pause = true;
        BuildDefinition buildDefinition = p.getBuildDefinition();
        // Unlike getSetting, an empty value counts as enabled here; only a missing value or
        // "false" turns replication or pausing off.
        if ((buildDefinition.getCustomConfiguration().get("custom.bamboo.template.enabled")==null) || 
        		(buildDefinition.getCustomConfiguration().get("custom.bamboo.template.enabled").equalsIgnoreCase("false")))
     		state = false;
        if ((buildDefinition.getCustomConfiguration().get("custom.bamboo.template.pause.enabled")==null) || 
        		(buildDefinition.getCustomConfiguration().get("custom.bamboo.template.pause.enabled").equalsIgnoreCase("false")))
     		pause = false; 	
        // When replication is not enabled on the chain, nothing happens, including no pause.
        if(state) {
        	if(pause) {
        		this.getServerLifecycleManager().pauseServer();
        	}
            int k = 0;
            while ((this.getServerLifecycleManager().getServerLifecycleState().equals(ServerLifecycleState.PAUSING)) && k++ < 300 && pause) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
					LoggingServlet.error(ex.getMessage(),ex);
                }
            }
            synchronized (this.sync) {
            	Authentication previous = SecurityContextHolder.getContext().getAuthentication();
            	try {
            		// The key is matched as a whole prefix of the selected template job key, so
            		// "PROJ-TPL" selects children of "PROJ-TPL-JOB" but not of "PROJ-TPL2-JOB".
            		doReplication(key.getKey(),jobFilter);
            	} catch (Exception e) {
            		LoggingServlet.error("Received BuildConfigurationUpdatedEvent error ", e);
            	} finally {
            		SecurityContextHolder.getContext().setAuthentication(previous);
            	}
            }
            if(pause) {
            	this.getServerLifecycleManager().resumeServer();
            }
        }
	}
    @EventListener
    public void handleEvent(@NotNull ChainCreatedEvent event) {
    	// Runs only when the license condition holds. Each job of the new chain that selects a
    	// template triggers a replication restricted to that job's key.
    	LoggingServlet.warn("ChainCreatedEvent "+event.toString());
    	ConditionEvaluator eval = new ConditionEvaluator(getLicenseManager());
        if(!eval.evaluate(ConditionType.LICENSED))
        	return;
        Chain templateChain = (Chain) getPlanManager().getPlanByKey(event.getPlanKey());
        if (templateChain==null) return;
        for (ChainStage chainTemplateStage : templateChain.getStages()) {
			for (Job templateJob:chainTemplateStage.getJobs()) {
				Plan p = getPlanManager().getPlanByKey(templateJob.getPlanKey());
				BuildDefinition buildDefinition = p.getBuildDefinition();
				Map<String, String> customConfiguration = buildDefinition.getCustomConfiguration();
				LoggingServlet.warn("ChainCreatedEvent "+customConfiguration.toString());
				if (customConfiguration.containsKey("custom.bamboo.template.list")&& 
					customConfiguration.get("custom.bamboo.template.list").contains("=")){ 
					String selectedKey = customConfiguration.get("custom.bamboo.template.list").split("=", -1)[1];
					LoggingServlet.warn("New plan created "+p.getKey()+" that has a template "+selectedKey);
			        // selectedKey names a template job, and the overload resolves it to the
			        // template's chain, so that chain's enabled and pause settings apply.
			        PlanKey planKey = PlanKeys.getPlanKey(selectedKey);
			        replicateAllBuildProjects(planKey,p.getKey());
                }
            }
        }
    }
    
    @EventListener
    public void handleEvent(@NotNull BuildReplicationEvent event) {
    	LoggingServlet.warn("BuildReplicationEvent "+event.toString());
    	replicateAllBuildProjects(event);
    }
 
}
