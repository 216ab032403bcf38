/*
 * Drives the plan configuration pages over HTTP on the started host. The template section appears
 * on the top-level plan PROJ-TPL but not on its job, and posting the edit form stores the checkbox
 * fields in the plan's custom configuration. stop runs in finally, so the server is shut down even
 * when an assertion fails.
 */
package org.ixmezo.bamboo.configuration;

import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;

import java.util.Map;

import org.ixmezo.bamboo.TestHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TemplateAdminConfiguratorTest {
    @Test
    void sectionOnTopLevelPlansOnlyAndEditStoresFields() throws Exception {
        TestHost t = new TestHost();
        try {
            assertTrue(t.send("admin", "/plan/PROJ-TPL", null).body().contains("Template plan: true"));
            assertFalse(t.send("admin", "/plan/PROJ-TPL-JOB", null).body().contains("Templates"));

            // The enabled box is listed in checkBoxFields but not sent, as a browser leaves out an
            // unticked box, so it must be stored as "false". The pause box is listed and sent, so
            // it is stored as "true".
            String form = "custom.bamboo.template.pause.enabled=true&checkBoxFields=custom.bamboo.template.enabled"
                    + "&checkBoxFields=custom.bamboo.template.pause.enabled";
            assertTrue(t.send("admin", "/plan/PROJ-TPL/edit", form).body().contains("name=\"custom.bamboo.template.enabled\""));
            Map<String, String> config = t.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey("PROJ-TPL"))
                    .getBuildDefinition().getCustomConfiguration();
            assertEquals("false", config.get("custom.bamboo.template.enabled"));
            assertEquals("true", config.get("custom.bamboo.template.pause.enabled"));
        } finally {
            t.stop();
        }
    }
}
