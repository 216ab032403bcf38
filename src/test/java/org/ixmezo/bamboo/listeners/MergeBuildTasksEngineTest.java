/*
 * Feeds the merge engine fixed job and template task lists and compares the result through show.
 * show prints each task's id, description, enabled state and configuration, with the configuration
 * sorted so maps print in a stable order. The host supplies the global filter the engine reads
 * from Bandana; the type 2 test sets that filter to empty first.
 */
package org.ixmezo.bamboo.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskDefinitionImpl;
import com.atlassian.bandana.BandanaManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.ixmezo.bamboo.TestHost;
import org.junit.jupiter.api.Test;

/** The sample data's global filter is "repository.*". */
class MergeBuildTasksEngineTest {
    static final String CHECKOUT = "com.atlassian.bamboo.plugins.vcs:task.vcs.checkout";
    static final String DOWNLOAD = "com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin:artifactdownloadertask";
    static final String SCRIPT = "com.atlassian.bamboo.plugins.scripttask:task.builder.script";
    final TestHost host = new TestHost();
    final List<TaskDefinition> job = List.of(task(1, CHECKOUT, "Checkout", true, Map.of("repository", "app")),
            task(2, SCRIPT, "Lint", true, Map.of("script", "lint")),
            task(3, SCRIPT, "Build", false, Map.of("script", "make", "repository.branch", "dev", "my.repository", "x")),
            task(4, DOWNLOAD, "Download", true, Map.of("artifactId_0", "7")));
    final List<TaskDefinition> template = List.of(task(7, SCRIPT, "Build", true, Map.of("script", "mvn")),
            task(8, CHECKOUT, "Checkout", true, Map.of("repository", "tpl")),
            task(9, DOWNLOAD, "Download", true, Map.of("artifactId_0", "1")),
            task(10, SCRIPT, "Test", true, Map.of("script", "test")));

    MergeBuildTasksEngineTest() throws Exception {
    }

    static TaskDefinition task(long id, String plugin, String description, boolean enabled, Map<String, String> configuration) {
        return new TaskDefinitionImpl(id, plugin, description, enabled, configuration);
    }

    static String show(List<TaskDefinition> tasks) {
        // TreeMap sorts configuration keys, so the expected strings do not depend on map order.
        return tasks.stream().map(t -> t.getId() + " " + t.getUserDescription() + " " + t.isEnabled() + " " + new TreeMap<>(t.getConfiguration()))
                .collect(Collectors.joining("|"));
    }

    @Test
    void type1KeepsCheckoutAndDownloadOfTheJobThenAppendsTemplateTasksKeepingStatesAndFilteredKeys() {
        // Type 1: the job's Checkout and Download come first, then the other template tasks, with
        // ids renumbered from 1. Build takes the template's script but keeps the job's disabled
        // state and its repository.branch, which matches the filter. my.repository does not match
        // and is dropped, and the job's Lint is gone.
        assertEquals("1 Checkout true {repository=app}|2 Download true {artifactId_0=7}"
                        + "|3 Build false {repository.branch=dev, script=mvn}|4 Test true {script=test}",
                show(new MergeBuildTasksEngine(1).merge(job, template, true)));
    }

    @Test
    void type2FollowsTemplateOrderWithCheckoutAndDownloadConfigurationOfTheJob() {
        // An empty filter keeps none of the job's configuration keys.
        host.get(BandanaManager.class).setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "org.ixmezo.filter", "");
        // Type 2 keeps the template's order and enabled states, so Build is enabled with mvn,
        // while Checkout and Download take the job's configuration.
        assertEquals("1 Build true {script=mvn}|2 Checkout true {repository=app}|3 Download true {artifactId_0=7}|4 Test true {script=test}",
                show(new MergeBuildTasksEngine(2).merge(job, template, false)));
    }
}
