/*
 * Runs deployment replication over the sample deployment project, where environment 101 is the
 * template and 102 links to it through a LINKED_TEMPLATE_ID variable. The helpers read an
 * environment's variables, tasks and permissions back as strings, set global Bandana values, and
 * add linked environments to the project. replicate calls the listener's replication method
 * directly. The first test shows that handleEvent alone changes nothing, since the sample data
 * holds no licence.
 */
package org.ixmezo.bamboo.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.deployments.environments.ConfigurationState;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.notification.NotificationRule;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bandana.BandanaManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.ixmezo.bamboo.TestHost;
import org.ixmezo.bamboo.events.DeployReplicationEvent;
import org.junit.jupiter.api.Test;

class DeploymentReplicationTest {
    final TestHost h;

    DeploymentReplicationTest() throws Exception {
        h = new TestHost();
    }

    Environment env(long id) {
        return h.get(EnvironmentService.class).getEnvironment(id);
    }

    String var(long id, String key) {
        // Returns the value of the first variable with that key, or null when there is none.
        return env(id).variables.stream().filter(v -> v.key.equals(key)).map(v -> v.value).findFirst().orElse(null);
    }

    String tasks(long id) {
        return env(id).tasks.stream().map(t -> t.getUserDescription() + " " + t.isEnabled() + " " + t.getConfiguration()
                + (t.isFinalising() ? " final" : "")).collect(Collectors.joining(", "));
    }

    String acl(long id) {
        return env(id).permissions.stream().map(a -> a.sid + " " + a.permission).collect(Collectors.joining(", "));
    }

    void replicate(String flags) {
        h.get(DeploymentConfigurationListener.class).replicateAllDeploymentProjects(new DeployReplicationEvent(flags));
    }

    void set(String key, String value) {
        h.get(BandanaManager.class).setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key, value);
    }

    void link(long id, String value) {
        // Adds environment id, named E plus the id, whose link variable reuses the environment id
        // and holds value.
        h.addEnvironment(id, "E" + id).variables.add(new VariableDefinition(id, "LINKED_TEMPLATE_ID", value));
    }

    @Test
    void replicatesTemplateEnvironmentBehindLicenceCheck() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // Serialises every deployment project before and after handleEvent; equal JSON means the
        // event changed nothing.
        String before = json.writeValueAsString(h.host.data.deploymentProjects);
        h.get(DeploymentConfigurationListener.class).handleEvent(new DeployReplicationEvent(" permissions  variables "));
        assertEquals(before, json.writeValueAsString(h.host.data.deploymentProjects));

        // The same padded flags, passed straight to replication, ask for variables and permissions
        // to be overwritten.
        replicate(" permissions  variables ");
        assertEquals("https://shop.example", var(102, "url"));
        assertEquals("30", var(102, "timeout"));
        // Download keeps the environment's own artifact id, as the later test with 12 shows. With
        // no filter key protecting it, Deploy's script comes from the template.
        assertEquals("Download true {artifactId_0=7}, Deploy false {script=./deploy.sh}, Notify true {script=./notify.sh} final", tasks(102));
        assertEquals("deployer", env(102).requirements.stream().map(r -> r.key).collect(Collectors.joining(",")));
        assertEquals(List.of(new NotificationRule("deploymentFinished", "user", "admin")), env(102).notifications);
        assertEquals("admin ADMINISTRATION, user READ", acl(102));
        // A replicated environment goes from CREATED to TASKED; the next test shows unlinked ones
        // staying CREATED.
        assertEquals(ConfigurationState.TASKED, env(102).configurationState);
    }

    @Test
    void resolvesTemplateByIdOrNameAndSkipsOnlyUnresolvedOrNonTemplateLinks() {
        // 102 now links by id and 106 by a lower-case project/environment name. 103 has an empty
        // link, 104 names a missing environment, and 105 points at 102, which is not a template.
        env(102).variables.get(0).value = "101";
        link(103, "");
        link(104, "Shop/Nowhere");
        link(105, "102");
        link(106, "shop/template");
        replicate("");
        for (long id : new long[] {102, 106}) {
            assertEquals("30", var(id, "timeout"));
            assertEquals(ConfigurationState.TASKED, env(id).configurationState);
        }
        for (long id : new long[] {103, 104, 105}) {
            assertNull(var(id, "timeout"));
            assertEquals(ConfigurationState.CREATED, env(id).configurationState);
        }
    }

    @Test
    void overwritesVariablesAndPermissionsOnlyWhenAskedAndNotBlocked() {
        // Without flags, the environment's own url and permission survive.
        replicate("");
        assertEquals("https://shop.example/prod", var(102, "url"));
        assertEquals("user WRITE", acl(102));

        set("org.ixmezo.variables", "true");
        set("org.ixmezo.permissions", "TRUE");
        // With both global Bandana values true, in any case, the flags no longer overwrite the url
        // or the permissions.
        replicate("permissions variables");
        assertEquals("https://shop.example/prod", var(102, "url"));
        assertEquals("user WRITE", acl(102));

        set("org.ixmezo.variables", "false");
        set("org.ixmezo.permissions", "false");
        VariableConfigurationService variables = h.get(VariableConfigurationService.class);
        // With the global values set back to false, these environment variables set to true, case
        // ignored, still block the overwrite.
        variables.createVariableForEnvironment(102, "BLOCK_VARIABLE_OVERWRITING", "true");
        variables.createVariableForEnvironment(102, "BLOCK_PERMISSION_REPLICATION", "True");
        replicate("permissions variables");
        assertEquals("https://shop.example/prod", var(102, "url"));
        assertEquals("user WRITE", acl(102));
    }

    @Test
    void deployTaskTakesTargetArtifactIdAndFilterKeepsTargetKeys() {
        // Inserts a deploy task at index 2 of the template; its confDeployJar holds artifact id 7
        // as its second colon-separated part.
        env(101).tasks.add(2, new TaskDefinitionImpl(4, "com.atlassian.bamboo.plugins.deploy.continuous-plugin-deployment:deploy-task",
                "Ship", true, Map.of("confDeployJar", "a:7:c:d:e")));
        env(102).tasks.get(0).getConfiguration().put("artifactId_0", "12");
        set("org.ixmezo.filter", "script");
        String template = tasks(101);
        replicate("");
        // The deploy task's id part changes from 7 to the target's 12. Deploy keeps ./old.sh
        // because the global filter "script" keeps that key from the target.
        assertEquals("Download true {artifactId_0=12}, Deploy false {script=./old.sh}, Ship true {confDeployJar=a:12:c:d:e}, "
                + "Notify true {script=./notify.sh} final", tasks(102));
        // The template environment is left unchanged.
        assertEquals(template, tasks(101));
    }

    @Test
    void environmentIdComesOnlyFromEnvironmentSource() {
        // Only an event built from an environment carries an id; an event built from flags reports
        // 0.
        assertEquals(101, new DeployReplicationEvent(env(101)).getEnvironmentId());
        assertEquals(0, new DeployReplicationEvent("permissions").getEnvironmentId());
    }
}
