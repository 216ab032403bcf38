/*
 * Each test edits the job, its template or their artifacts on a fresh host, then publishes a build
 * replication event and checks what was merged. Fields are set up in declaration order, so host
 * exists before job and template look it up. switches is the job's live custom configuration map,
 * so a put into it changes what replication reads, and a get shows what replication wrote.
 */
package org.ixmezo.bamboo.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.bamboo.build.DefaultJob;
import com.atlassian.bamboo.chains.DefaultChain;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionImpl;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementSetImpl;
import com.atlassian.bamboo.v2.build.agent.capability.TypeOfMatch;
import com.atlassian.event.api.EventPublisher;

import java.util.List;
import java.util.Map;

import org.ixmezo.bamboo.TestHost;
import org.ixmezo.bamboo.events.BuildReplicationEvent;
import org.junit.jupiter.api.Test;

/** Replication of the sample data's PROJ-APP-JOB from PROJ-TPL-JOB, one rule at a time. */
class BuildMergeRulesTest {
    final TestHost host = new TestHost();
    final DefaultJob job = job("PROJ-APP-JOB");
    final DefaultJob template = job("PROJ-TPL-JOB");
    final Map<String, String> switches = job.getBuildDefinition().getCustomConfiguration();

    BuildMergeRulesTest() throws Exception {
    }

    DefaultJob job(String key) {
        return (DefaultJob) host.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey(key));
    }

    void replicate() {
        // An empty flag string carries no pause flag, so merges run with the server left RUNNING.
        host.get(EventPublisher.class).publish(new BuildReplicationEvent(""));
    }

    /**
     * Saves one artifact definition owned by the producer job through the artifact manager, where
     * replication looks artifacts up.
     */
    void artifact(DefaultJob producer, String name, String location) {
        ArtifactDefinitionImpl artifact = new ArtifactDefinitionImpl();
        artifact.setName(name);
        artifact.setLocation(location);
        artifact.setProducerJob(producer);
        host.get(ArtifactDefinitionManager.class).saveArtifactDefinitions(List.of(artifact));
    }

    @Test
    void requirementsKeepTheJobsKeyAndConfigurationKeysSkipTemplateSwitches() {
        ((RequirementSetImpl) template.getRequirementSet()).addRequirement(new RequirementImpl("jdk", "17", false, TypeOfMatch.EQUALS, null, -1));
        template.getBuildDefinition().getCustomConfiguration().put("custom.bamboo.template.order", "true");
        switches.put("clean.build", "false");
        replicate();
        // Only non-plugin requirements are compared: the job's own os=windows stays first and the
        // template's jdk=17 is added after it. Requirements owned by tasks are filtered out.
        assertEquals("[os=windows, jdk=17]", job.getRequirementSet().getRequirements().stream()
                .filter(r -> !r.belongsToPlugin()).map(r -> r.getKey() + "=" + r.getMatchValue()).toList().toString());
        // The job's clean.build is overwritten with the template's "true". The template's
        // custom.bamboo.template.order key is not copied, so the job reads null.
        assertEquals("true null", switches.get("clean.build") + " " + switches.get("custom.bamboo.template.order"));
    }

    @Test
    void overwriteModeRenamesDropsDuplicatesAndKeepsOnlyTemplateArtifacts() {
        // Any value other than false, empty or missing turns the artifacts switch on; "yes"
        // selects the overwrite mode.
        switches.put("org.ixmezo.artifacts", "yes");
        artifact(job, "dist", "old");
        artifact(job, "dist-PROJ-APP-JOB", "other");
        replicate();
        // One artifact remains, carrying the job key suffix and the location "old"; the second
        // entry with that name is dropped as a duplicate.
        assertEquals("[dist-PROJ-APP-JOB old null]", job.getArtifactDefinitions().toString());
        // Once the template has no artifacts, a second replication leaves the job none, so in this
        // mode the job's list follows the template.
        host.get(ArtifactDefinitionManager.class).removeArtifactDefinitionsByPlan(template);
        replicate();
        assertEquals(List.of(), job.getArtifactDefinitions());
    }

    @Test
    void otherModeUpdatesSameNamedArtifactsAndAddsNewOnes() {
        // With the artifacts switch as in the sample data, the job's dist-PROJ-TPL-JOB takes the
        // template's location and pattern instead of "old", and the template's new docs artifact
        // is appended after it.
        artifact(template, "docs", "site");
        artifact(job, "dist-PROJ-TPL-JOB", "old");
        replicate();
        assertEquals("[dist-PROJ-TPL-JOB target *.jar, docs site null]", job.getArtifactDefinitions().toString());
    }

    @Test
    void switchesAreOffOnlyWhenFalseEmptyOrMissing() {
        // Going by the test name, "no" still counts as on, "FALSE" is off whatever its case, and
        // an empty or removed value is off. The expected result is three tasks, Docker disabled,
        // and no variables or triggers on the job's chain.
        switches.put("custom.bamboo.template.task", "no");
        switches.put("custom.bamboo.template.docker", "FALSE");
        switches.put("custom.bamboo.template.variables", "");
        switches.remove("custom.bamboo.template.triggers");
        replicate();
        DefaultChain app = (DefaultChain) job.getParent();
        assertEquals("3 false 0 0", job.getBuildDefinition().getTaskDefinitions().size() + " "
                + job.getBuildDefinition().getDockerPipelineConfiguration().isEnabled() + " " + app.variables.size() + " " + app.triggers.size());
    }

    @Test
    void jobWhoseTemplateChainIsMissingIsSkipped() {
        // Points the template job's own link at a plan that does not exist; that job is skipped
        // and both task lists stay at three.
        template.getBuildDefinition().getCustomConfiguration().put("custom.bamboo.template.list", "Gone=GONE-PLAN-JOB");
        replicate();
        assertEquals(3, template.getBuildDefinition().getTaskDefinitions().size());
        assertEquals(3, job.getBuildDefinition().getTaskDefinitions().size());
    }
}
