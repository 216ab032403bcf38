/*
 * Registers a listener for BuildConfigurationUpdatedEvent that logs each merged job's plan key
 * together with the server lifecycle state at that moment. The log shows which jobs were merged
 * and whether the server was paused during the merge. add builds an extra job, with the given
 * custom configuration, in the first stage of an existing chain. The tests cover a full
 * event-driven replication, the plan-level enabled setting, the job filter and pause, and links
 * that cannot be resolved.
 */
package org.ixmezo.bamboo.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.ServerLifecycleState;
import com.atlassian.bamboo.build.DefaultJob;
import com.atlassian.bamboo.chains.DefaultChain;
import com.atlassian.bamboo.event.BuildConfigurationUpdatedEvent;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.trigger.TriggerDefinition;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.acegisecurity.context.SecurityContextHolder;
import org.ixmezo.bamboo.TestHost;
import org.ixmezo.bamboo.events.BuildReplicationEvent;
import org.junit.jupiter.api.Test;

class BuildReplicationTest {
    final TestHost host = new TestHost();
    final ServerLifecycleManager server = host.get(ServerLifecycleManager.class);
    /** Each merged job with the server state at its merge. */
    final List<String> merged = new ArrayList<>();

    BuildReplicationTest() throws Exception {
        // Registered in the constructor, so it listens before any test publishes; the publisher
        // calls the @EventListener method.
        host.get(EventPublisher.class).register(new Object() {
            @EventListener
            public void on(BuildConfigurationUpdatedEvent e) {
                merged.add(e.getPlanKey() + " " + server.getServerLifecycleState());
            }
        });
    }

    DefaultJob job(String key) {
        return (DefaultJob) host.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey(key));
    }

    DefaultJob add(String plan, String key, Map<String, String> configuration) {
        DefaultJob job = new DefaultJob();
        job.key = key;
        job.setCustomConfiguration(configuration);
        DefaultChain chain = (DefaultChain) host.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey(plan));
        // Appending the job to the first stage and setting its parent lets a scan of the chain
        // find it, and lets replication reach the chain from the job.
        chain.getStages().get(0).jobs.add(job);
        job.setParent(chain);
        return job;
    }

    @Test
    void replicationEventCopiesWhatTheSwitchesAsk() {
        DefaultJob job = job("PROJ-APP-JOB");
        job.getBuildDefinition().getCustomConfiguration().put("org.ixmezo.artifacts", "true");
        // Cleared first, so the null check afterwards shows that replication leaves no
        // authentication set on the calling thread.
        SecurityContextHolder.clearContext();
        // The padded " pause " flag still takes effect, as the PAUSED entry below shows.
        host.get(EventPublisher.class).publish(new BuildReplicationEvent(" pause "));
        assertNull(SecurityContextHolder.getContext().getAuthentication());

        // The job was merged while the server was PAUSED, and the next assertion shows the state
        // was set back to RUNNING afterwards.
        assertEquals(List.of("PROJ-APP-JOB PAUSED"), merged);
        assertEquals(ServerLifecycleState.RUNNING, server.getServerLifecycleState());
        assertEquals("Checkout true {repository=app-repo}|Build false {script=mvn package}|Report true {script=echo done}",
                job.getBuildDefinition().getTaskDefinitions().stream()
                        .map(t -> t.getUserDescription() + " " + t.isEnabled() + " " + t.getConfiguration()).collect(Collectors.joining("|")));
        assertEquals("true 1", job.getBuildDefinition().getTaskDefinitions().get(2).isFinalising() + " "
                + job.getBuildDefinition().getTaskDefinitions().get(2).getConditions().size());
        // Sorted so the order is fixed: the job's os=windows plus one plugin-owned requirement per
        // task, shown by owner id.
        assertEquals("[os=windows, task1, task2, task3]", job.getRequirementSet().getRequirements().stream()
                .map(r -> r.belongsToPlugin() ? "task" + r.getOwnerId() : r.getKey() + "=" + r.getMatchValue()).sorted().toList().toString());
        DefaultChain app = (DefaultChain) job.getParent();
        TriggerDefinition trigger = app.getTriggerDefinitions().get(0);
        assertEquals("On push " + Set.of(11L), trigger.getUserDescription() + " " + trigger.repositoryIds);
        assertEquals("[jdk=17, deploy.password=secret]", app.variables.stream().map(v -> v.key + "=" + v.value).toList().toString());
        assertEquals("true maven:3-eclipse-temurin-17 1", job.getBuildDefinition().getDockerPipelineConfiguration().isEnabled() + " "
                + job.getBuildDefinition().getDockerPipelineConfiguration().getImage() + " "
                + job.getBuildDefinition().getDockerPipelineConfiguration().getDataVolumes().size());
        // The template's dist artifact arrives with the job key as its suffix.
        assertEquals("[dist-PROJ-APP-JOB target *.jar]", job.getArtifactDefinitions().toString());
        assertEquals("true", job.getBuildDefinition().getCustomConfiguration().get("clean.build"));
    }

    @Test
    void planReplicationHonoursEnabledJobFilterAndPause() {
        // A second job in PROJ-APP, linked to the same template job with the task switch on. It
        // must get no tasks, because each call below limits replication to PROJ-APP-JOB.
        DefaultJob two = add("PROJ-APP", "PROJ-APP-TWO", Map.of("custom.bamboo.template.list", "Build job=PROJ-TPL-JOB", "custom.bamboo.template.task", "true"));
        Map<String, String> plan = host.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey("PROJ-TPL")).getBuildDefinition().getCustomConfiguration();
        BuildConfigurationListener listener = host.get(BuildConfigurationListener.class);

        // With enabled set to "false" nothing merges. An empty value still merges and logs
        // RUNNING, and adding pause gives the second entry, PAUSED.
        plan.put("custom.bamboo.template.enabled", "false");
        listener.replicateAllBuildProjects(PlanKeys.getPlanKey("PROJ-TPL-JOB"), "PROJ-APP-JOB");
        plan.put("custom.bamboo.template.enabled", "");
        listener.replicateAllBuildProjects(PlanKeys.getPlanKey("PROJ-TPL-JOB"), "PROJ-APP-JOB");
        plan.put("custom.bamboo.template.pause.enabled", "true");
        listener.replicateAllBuildProjects(PlanKeys.getPlanKey("PROJ-TPL-JOB"), "PROJ-APP-JOB");

        assertEquals(List.of("PROJ-APP-JOB RUNNING", "PROJ-APP-JOB PAUSED"), merged);
        assertEquals(ServerLifecycleState.RUNNING, server.getServerLifecycleState());
        assertEquals(List.of(), two.getBuildDefinition().getTaskDefinitions());
    }

    @Test
    void unreadableLinksAreSkippedAndAPlanKeyMatchesWholeKeyParts() {
        // PROJ-TPL-JOB2 starts with the text PROJ-TPL-JOB. The next jobs link with an empty key,
        // with a key that has no job part, and to PROJ-TPL-JOB2.
        add("PROJ-TPL", "PROJ-TPL-JOB2", Map.of());
        add("PROJ-APP", "PROJ-APP-EMPTY", Map.of("custom.bamboo.template.list", "Broken="));
        add("PROJ-APP", "PROJ-APP-PLAIN", Map.of("custom.bamboo.template.list", "Broken=PLAIN"));
        add("PROJ-APP", "PROJ-APP-OTHER", Map.of("custom.bamboo.template.list", "Other=PROJ-TPL-JOB2"));
        host.get(EventPublisher.class).publish(new BuildReplicationEvent(""));
        // Only the sample job and the job linked to PROJ-TPL-JOB2 merge. The list is sorted so the
        // check does not depend on merge order.
        assertEquals(List.of("PROJ-APP-JOB RUNNING", "PROJ-APP-OTHER RUNNING"), merged.stream().sorted().toList());

        merged.clear();
        // With no job filter, replicating PROJ-TPL-JOB merges only PROJ-APP-JOB. The link to
        // PROJ-TPL-JOB2 does not match, because keys match on whole parts and not by prefix.
        host.get(BuildConfigurationListener.class).replicateAllBuildProjects(PlanKeys.getPlanKey("PROJ-TPL-JOB"), null);
        assertEquals(List.of("PROJ-APP-JOB RUNNING"), merged);
    }
}
