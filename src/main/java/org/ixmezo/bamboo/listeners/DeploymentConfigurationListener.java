/*
 * Replicates deployment environment templates into linked environments when a
 * DeployReplicationEvent arrives. handleEvent checks the license and then runs
 * replicateAllDeploymentProjects, which scans every environment of every deployment project for a
 * LINKED_TEMPLATE_ID variable. It resolves that value to a source environment and, if the source
 * carries IS_TEMPLATE=Yes, copies its variables, tasks, requirements, notifications and optionally
 * permissions into the linked environment. The text of the event source decides whether existing
 * variables are overwritten and whether permissions are copied, while global settings and
 * per-environment BLOCK_* variables can suppress both. All services come from getters of the
 * parent class, which the constructor fills.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.deployments.environments.ConfigurationState;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.requirement.EnvironmentRequirementService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.exception.WebValidationException;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.notification.NotificationRule;
import com.atlassian.bamboo.notification.NotificationSet;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.artifact.ArtifactSubscriptionManager;
import com.atlassian.bamboo.plan.branch.ChainBranchManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutablePlanCacheService;
import com.atlassian.bamboo.security.acegi.acls.HibernateMutableAclService;
import com.atlassian.bamboo.task.TaskConfigurationService;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskModuleDescriptor;
import com.atlassian.bamboo.trigger.TriggerConfigurationService;
import com.atlassian.bamboo.trigger.TriggerTypeManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.util.Narrow;
import com.atlassian.bamboo.v2.build.requirement.RequirementDetails;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.event.api.EventListener;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acegisecurity.acls.AccessControlEntry;
import org.acegisecurity.acls.MutableAcl;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixmezo.bamboo.conditions.ConditionEvaluator;
import org.ixmezo.bamboo.conditions.ConditionType;
import org.ixmezo.bamboo.events.DeployReplicationEvent;
import org.ixmezo.bamboo.servlets.LoggingServlet;

@Scanned
@SuppressWarnings("unchecked")
public class DeploymentConfigurationListener extends TemplateConfigurationListener {

    String sync = "";

    @Autowired
    public DeploymentConfigurationListener(
            @ComponentImport PlanManager planManager,
            @ComponentImport ImmutablePlanCacheService immutablePlanCacheService,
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
            @ComponentImport BandanaManager bandanaManager,
            @ComponentImport TriggerConfigurationService triggerConfigurationService,
            @ComponentImport TriggerTypeManager triggerTypeManager,
            @ComponentImport EnvironmentRequirementService environmentRequirementService,
            @ComponentImport BambooAuthenticationContext authenticationContext,
            @ComponentImport HibernateMutableAclService aclService,
            @ComponentImport ArtifactSubscriptionManager artifactSubscriptionManager) {

        super(planManager, immutablePlanCacheService, cachedPlanManager,
                pluginAccessor, transactionTemplate, taskConfigurationService,
                buildDefinitionManager, artifactDefinitionManager,
                serverLifecycleManager, deploymentProjectService,
                variableDefinitionManager, variableConfigurationService,
                notificationManager, licenseManager, environmentService,
                environmentTaskService, userManager, loginUriProvider, templateRenderer,
                eventPublisher, chainBranchManager, bandanaManager,
                triggerConfigurationService, triggerTypeManager, environmentRequirementService,
                authenticationContext, aclService, artifactSubscriptionManager);
    }

    /**
     * Walks every environment of every deployment project and re-applies its linked template. Two
     * switches come from the event source: a source whose toString() is, say,
     * "variables,permissions" turns on both overwriting of existing variables and permission
     * copying, while "tasks" turns on neither but still adds missing variables and syncs tasks,
     * requirements and notifications.
     */
    public void replicateAllDeploymentProjects(DeployReplicationEvent event) {
        // Created once and reused for every task merge in this run.
        MergeHelpers helpers = new MergeHelpers();
        // Fetched once for the outer loop; the name-based template lookup below fetches the list
        // again for each link it resolves.
        List<DeploymentProject> deploymentProjects = getDeploymentProjectService().getAllDeploymentProjects();

        // decide what to update
        boolean permissions = false;
        // This is a plain case-sensitive substring test, so a source reading "Permissions" would
        // leave the flag false.
        if (event.getSource().toString().contains("permissions")) {
            permissions = true;
        }

        boolean variables = false;
        if (event.getSource().toString().contains("variables")) {
            variables = true;
        }

        // Called once, before any environment is processed.
        LoggingServlet.clear();
        for (DeploymentProject d : deploymentProjects) {
            for (Environment currentEnv : d.getEnvironments()) {
                // check if has any variables - check if template
                List<VariableDefinition> currentVariables = getVariableDefinitionManager().getDeploymentEnvironmentVariables(currentEnv.getId());
                for (VariableDefinition v : currentVariables) {
                    // The key match is case-sensitive; an environment with two such variables is
                    // processed once for each of them.
                    if (v.getKey().equals("LINKED_TEMPLATE_ID")) {
                        LoggingServlet.warn("Processing environment: " + currentEnv.getName());
                        // search for the identifier
                        LoggingServlet.warn("LINKED_TEMPLATE_ID: " + v.getValue());
                        // Global settings give the starting block flags; the per-environment
                        // variables below can only switch blocking on, never off, e.g. global
                        // "false" plus BLOCK_VARIABLE_OVERWRITING=TRUE still blocks overwriting.
                        boolean blockPermissions = "true".equalsIgnoreCase(getPermissionsSetting());
                        boolean blockVariables = "true".equalsIgnoreCase(getVariablesSetting());
                        for (VariableDefinition vv : currentVariables) {
                            if (vv.getKey().equals("BLOCK_PERMISSION_REPLICATION") && vv.getValue().equalsIgnoreCase("true")) {
                                blockPermissions = true;
                            }
                            if (vv.getKey().equals("BLOCK_VARIABLE_OVERWRITING") && vv.getValue().equalsIgnoreCase("true")) {
                                blockVariables = true;
                            }
                        }

                        LoggingServlet.warn("Permissions BLOCKING: " + blockPermissions);
                        LoggingServlet.warn("Variable BLOCKING: " + blockVariables);
                        List<TaskDefinition> tasks = currentEnv.getTaskDefinitions();
                        // fetch template
                        Long envId = 0L;
                        // A purely numeric value is taken as the environment id ("007" gives 7).
                        // Anything else is compared, ignoring case, with "project name/environment
                        // name", so "Shop/Prod" finds environment Prod of project shop. When
                        // several match, the last one found wins; when none does, envId stays 0
                        // and the null check below decides.
                        if (v.getValue().matches("[0-9]+")) {
                            envId = Long.parseLong(v.getValue());
                        } else {
                            for (DeploymentProject p : getDeploymentProjectService().getAllDeploymentProjects()) {
                                for (Environment e : p.getEnvironments()) {
                                    if (v.getValue().equalsIgnoreCase(p.getName() + "/" + e.getName())) {
                                        envId = e.getId();
                                    }
                                }
                            }
                        }
                        Environment sourceEnv = getEnvironmentService().getEnvironment(envId);
                        // A link that resolves to no environment is logged and the next variable
                        // of this environment is examined, leaving the environment unchanged.
                        if (sourceEnv == null) {
                            LoggingServlet.debug("Source environment not found !" + envId);
                            continue;
                        }
                        try {
                            // make sure we have it

                            List<VariableDefinition> sourceVariables = getVariableDefinitionManager().getDeploymentEnvironmentVariables(sourceEnv.getId());

                            for (VariableDefinition v1 : sourceVariables) {
                                // Only a source whose IS_TEMPLATE equals yes in any letter case is
                                // replicated; the break further down stops the scan at the first
                                // such flag, so a link is applied at most once.
                                if (v1.getKey().equals("IS_TEMPLATE") && v1.getValue().equalsIgnoreCase("Yes")) {
                                    // create all variables
                                    try {
                                        for (VariableDefinition sourceVariable : sourceVariables) {
                                            // The two marker variables are skipped, so the target
                                            // keeps its own link and is not itself given the
                                            // template flag.
                                            if (sourceVariable.getKey().equalsIgnoreCase("IS_TEMPLATE") || sourceVariable.getKey().equalsIgnoreCase("LINKED_TEMPLATE_ID")) {
                                                continue;
                                            }
                                            LoggingServlet.debug("Process Variable: " + sourceVariable.getKey());
                                            // search for existence
                                            boolean exist = false;
                                            // Keys are compared ignoring case. An existing key is
                                            // overwritten only when the event asked for variables
                                            // and overwriting is not blocked; e.g. template
                                            // DB_HOST=db2 with target db_host=db1 becomes db2 only
                                            // in that case. Keys the target lacks are created
                                            // whatever the flags say.
                                            for (VariableDefinition currentVariable : currentVariables) {
                                                if (currentVariable.getKey().equalsIgnoreCase(sourceVariable.getKey())) {
                                                    exist = true;
                                                    if (variables) {
                                                        if (!blockVariables) {
                                                            String oldValue = currentVariable.getValue();
                                                            currentVariable.setValue(sourceVariable.getValue());
                                                            getVariableConfigurationService().updateVariableDefinition(currentVariable, oldValue);
                                                        }
                                                    }
                                                }
                                            }
                                            if (!exist) {
                                                // add
                                                getVariableConfigurationService().createVariableForEnvironment(currentEnv.getId(),
                                                        sourceVariable.getKey(), sourceVariable.getValue());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A failing variable ends the variable merge for this
                                        // environment, but task, requirement and notification
                                        // syncing below still runs.
                                        LoggingServlet.error("VariableDefinition validation exception:", ex);
                                    }
                                    // get a list of tasks for the template environment.
                                    List<TaskDefinition> templateTasks = sourceEnv.getTaskDefinitions();
                                    // Stays "-1" unless the target had an artifact downloader
                                    // task; the value is then written into each deploy-task jar
                                    // reference.
                                    String uniqueArtifactId = "-1";
                                    // Tasks, requirements, notifications, permissions and the
                                    // state update happen only when the template has at least one
                                    // task and TaskDefinitionValidator accepts the list; otherwise
                                    // only variables were merged.
                                    if (templateTasks.size() > 0 && TaskDefinitionValidator.validate(templateTasks)) {
                                        // Maps each old task's user description to its enabled
                                        // flag, so a recreated task with the same description
                                        // keeps the target's on/off choice; tasks sharing a
                                        // description overwrite each other and the last one wins.
                                        HashMap<String, Boolean> stateCache = new HashMap<String, Boolean>();
                                        // process for deletion
                                        for (TaskDefinition t : tasks) {
                                            // Every existing task is deleted first; the tasks list
                                            // still holds the old definitions and is read again
                                            // below for configuration lookups.
                                            getEnvironmentTaskService().deleteTask(currentEnv.getId(), t.getId());
                                            if (t.getPluginKey().contains("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin:artifactdownloadertask")) {
                                                // If several downloader tasks exist, the
                                                // artifactId_0 of the last one wins.
                                                uniqueArtifactId = t.getConfiguration().get("artifactId_0");
                                            }
                                            stateCache.put(t.getUserDescription(), t.isEnabled());
                                        }
                                        Long beforeId = 0L;
                                        Long afterId = 0L;
                                        // Template tasks are recreated in template order, so the
                                        // target ends up with the template's task sequence.
                                        for (TaskDefinition t : templateTasks) {
                                            boolean enabled = t.isEnabled();
                                            // A missing or empty description falls back to the
                                            // template task's own enabled flag.
                                            if (t.getUserDescription() != null) {
                                                if (t.getUserDescription().length() > 0) {
                                                    if (stateCache.get(t.getUserDescription()) != null) {
                                                        enabled = stateCache.get(t.getUserDescription());
                                                    }
                                                }
                                            }
                                            Map<String, String> config = t.getConfiguration();
                                            // The deploy jar reference is split into at most five
                                            // colon-separated parts and the second is replaced
                                            // with the target's artifact id, e.g. "a:b:c:d:e" with
                                            // id 42 becomes "a:42:c:d:e", and with no downloader
                                            // task "a:-1:c:d:e".
                                            if (t.getPluginKey().contains("com.atlassian.bamboo.plugins.deploy.continuous-plugin-deployment:deploy-task")) {
                                                String[] data = config.get("confDeployJar").split(":", 5);
                                                // found unique jar id
                                                data[1] = uniqueArtifactId;
                                                config.put("confDeployJar", String.format("%s:%s:%s:%s:%s", data[0], data[1], data[2], data[3], data[4]));
                                            }
                                            // Artifact downloader tasks keep the target's own
                                            // configuration: the old task with the same plugin key
                                            // and the same description replaces the template's
                                            // config. Descriptions are compared ignoring case,
                                            // with null read as the text "null", and the last
                                            // match wins.
                                            if (t.getPluginKey().contains("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin")
                                                    || t.getPluginKey().contains("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin:artifactdownloadertask")) {
                                                for (TaskDefinition tt : tasks) {
                                                    if (t.getPluginKey().equals(tt.getPluginKey())
                                                            && ("" + t.getUserDescription()).equalsIgnoreCase("" + tt.getUserDescription())) {
                                                        config = tt.getConfiguration();
                                                    }
                                                }
                                            }
                                            TaskModuleDescriptor taskDescriptor = getTaskDescriptor(t.getPluginKey());
                                            // The config then goes through
                                            // revertKeyFromOriginalConfig together with the
                                            // configuration of the old task that
                                            // MergeHelpers.locateTask picks by description; its
                                            // result is what the new task is created with.
                                            config = helpers.revertKeyFromOriginalConfig(helpers.locateTask(tasks, t.getUserDescription(), t).getConfiguration(), config);
                                            // The returned definition supplies the id used to
                                            // place the final bar.
                                            TaskDefinition def = getEnvironmentTaskService().createTask(currentEnv.getId(), taskDescriptor, t.getUserDescription(), enabled, config);
                                            def.setRootDirectorySelector(t.getRootDirectorySelector());
                                            // afterId ends as the id of the last non-finalising
                                            // task and beforeId as the first finalising one, with
                                            // 0 meaning none of that kind was created; with
                                            // template tasks A, B, F1, F2 (F finalising) the bar
                                            // goes after B and before F1.
                                            if (!t.isFinalising()) {
                                                afterId = def.getId();
                                            } else if (beforeId == 0L) {
                                                beforeId = def.getId();
                                            }
                                            LoggingServlet.debug("Creating task: " + t.getPluginKey() + " " + t.getId() + " "
                                                    + t.getPluginKey() + " " + t.getUserDescription() + " " + t.getConfiguration());
                                        }
                                        // adjust final marker
                                        getEnvironmentTaskService().moveFinalBar(currentEnv.getId(), afterId, beforeId);

                                        // process for requirements 
                                        List<RequirementDetails> sourceRequirementSet = null;
                                        List<RequirementDetails> targetRequirementSet = null;

                                        try {
                                            // Both requirement sets are read before any change;
                                            // then every target requirement is removed and every
                                            // template requirement is re-added, so the target's
                                            // set is replaced by the template's. Each failed
                                            // remove or add is logged alone and the loop moves on.
                                            try {
                                                sourceRequirementSet = getEnvironmentRequirementService().getRequirementsForEnvironment(sourceEnv.getId());
                                                targetRequirementSet = getEnvironmentRequirementService().getRequirementsForEnvironment(currentEnv.getId());
                                            } catch (WebValidationException ex) {
                                                Logger.getLogger(DeploymentConfigurationListener.class.getName()).log(Level.SEVERE, null, ex);
                                            }
                                            for (RequirementDetails requirement : targetRequirementSet) {
                                                try {
                                                    getEnvironmentRequirementService().removeRequirement(currentEnv.getId(), requirement.getId());
                                                } catch (WebValidationException ex) {
                                                    Logger.getLogger(DeploymentConfigurationListener.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            }
                                            for (RequirementDetails requirement : sourceRequirementSet) {
                                                try {
                                                    getEnvironmentRequirementService().addRequirement(currentEnv.getId(), requirement.getKey(), requirement.getTypeOfMatch(), requirement.getMatchValue());
                                                } catch (WebValidationException ex) {
                                                    Logger.getLogger(DeploymentConfigurationListener.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            }

                                        } catch (Exception ex) {
                                            // Any other failure in the requirement step is logged
                                            // and replication continues with notifications.
                                            Logger.getLogger(DeploymentConfigurationListener.class.getName()).log(Level.SEVERE, null, ex);
                                        }

                                        // process for notifications; a rule the target already has is not added again
                                        NotificationSet clonedNotificationSet = getNotificationManager().cloneNotificationSet(getEnvironmentService().getNotificationSet(sourceEnv.getId()));
                                        // Source rules are read from the set returned by
                                        // cloneNotificationSet, and whether a rule already exists
                                        // in the target depends on NotificationRule equality.
                                        final Set<NotificationRule> sourceRules = clonedNotificationSet.getNotificationRules();
                                        final Set<NotificationRule> targetRules = getEnvironmentService().getNotificationSet(currentEnv.getId()).getNotificationRules();
                                        Iterator<NotificationRule> it = sourceRules.iterator();
                                        while (it.hasNext()) {
                                            NotificationRule nr = it.next();
                                            if (targetRules.contains(nr)) {
                                                continue;
                                            }
                                            try {
                                                LoggingServlet.debug("Process Notification: " + nr.getRecipient());
                                                getEnvironmentService().addNotification(currentEnv.getId(), nr);
                                            } catch (WebValidationException ex) {
                                                // A rejected rule is logged and the remaining rules
                                                // are still tried.
                                                LoggingServlet.error("Notification validation exception:", ex);
                                            }
                                        }

                                        // Permissions are copied only when the event asked for
                                        // them and neither the global setting nor the
                                        // environment's BLOCK_PERMISSION_REPLICATION blocks them.
                                        if (permissions && !blockPermissions) {
                                            getAuthenticationContext().getUser();
                                            // ACLs are looked up by environment id. Every target
                                            // entry is deleted, then each template entry is
                                            // inserted with the same permission, sid and granting
                                            // flag, and the changed ACL is saved once through
                                            // updateAcl.
                                            MutableAcl sourceAcl = getAclService().readMutableAclById(sourceEnv.getId());
                                            LoggingServlet.warn("Processing environment permissions: " + currentEnv.getId());
                                            MutableAcl acl = getAclService().readMutableAclById(currentEnv.getId());
                                            for (AccessControlEntry ace : acl.getEntries()) {
                                                acl.deleteAce(ace.getId());
                                            }
                                            for (AccessControlEntry ace : sourceAcl.getEntries()) {
                                                acl.insertAce(null, ace.getPermission(), ace.getSid(), ace.isGranting());
                                            }
                                            getAclService().updateAcl(acl);
                                        }
                                        // Marks the target environment's configuration state as
                                        // TASKED once its tasks have been rebuilt.
                                        getEnvironmentService().updateEnvironmentConfigurationState(currentEnv.getId(), ConfigurationState.TASKED);
                                        LoggingServlet.warn("Final Task List Size: " + currentEnv.getTaskDefinitions().size());
                                    }
                                    // Leaves the source-variable scan after the first IS_TEMPLATE
                                    // flag, whether or not tasks were synced.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while processing this link is logged and the loops go on
                            // with the next variable and environment.
                            LoggingServlet.error("A general error occured:", e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public TaskModuleDescriptor getTaskDescriptor(@Nullable String pluginKey) {
        // A null or empty plugin key gives null without consulting the plugin accessor; otherwise
        // the enabled module with that key is narrowed to a TaskModuleDescriptor.
        if (StringUtils.isNotEmpty(pluginKey)) {
            ModuleDescriptor<?> descriptor = getPluginAccessor().getEnabledPluginModule(pluginKey);

            return Narrow.reinterpret(descriptor, TaskModuleDescriptor.class);
        }
        return null;
    }

    /**
     * Marked as an event-publisher listener for DeployReplicationEvent; it replicates nothing
     * unless ConditionEvaluator reports the LICENSED condition as met.
     */
    @EventListener
    public void handleEvent(DeployReplicationEvent event) {
        LoggingServlet.warn("DeployReplicationEvent ");

        final ConditionEvaluator eval = new ConditionEvaluator(getLicenseManager());
        if (!eval.evaluate(ConditionType.LICENSED)) {
            return;
        }
        if (event instanceof DeployReplicationEvent) {
            replicateAllDeploymentProjects(event);
        }
    }
}
