/*
 * Exercises the build-template page, the environment-template page and the config propagator
 * against the data that TestHost loads. Each test first GETs a page and reads the lists the
 * servlet left in the renderer context, such as templates and plans. It then posts a form with
 * t.submit and checks the stored job configuration or the environment variables. The last test
 * shows that the same forms sent with t.send change nothing, which matches its name: changes need
 * the page token. It also checks that the propagator turns away anyone who is not an admin.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionManager;

import java.util.List;
import java.util.Map;

import org.ixmezo.bamboo.TestHost;
import org.ixmezo.bamboo.entities.GenericBambooEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurePagesTest {
    final TestHost t;

    ConfigurePagesTest() throws Exception {
        t = new TestHost();
    }

    @AfterEach
    void stop() throws Exception {
        t.stop();
    }

    /**
     * Returns the custom configuration map of the plan with the given key; the tests also remove
     * entries through it before a save.
     */
    Map<String, String> job(String key) {
        return t.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey(key)).getBuildDefinition().getCustomConfiguration();
    }

    /**
     * Maps a context list of GenericBambooEntity to their values; the unchecked cast assumes the
     * servlet stored such a list under that name.
     */
    @SuppressWarnings("unchecked")
    List<String> values(String name) {
        return ((List<GenericBambooEntity>) t.renderer.context.get(name)).stream().map(GenericBambooEntity::getValue).toList();
    }

    @Test
    void buildTemplatesSubmitStoresTemplateAndSwitches() throws Exception {
        String page = "/plugins/servlet/templates/configurebuilds";
        t.send("admin", page, null);
        // Only the template job is offered as a template, as 'name=key', and only the other job is
        // offered as a target.
        assertEquals(List.of("Build job=PROJ-TPL-JOB"), values("templates"));
        assertEquals(List.of("PROJ-APP-JOB"), values("plans"));
        assertTrue(t.renderLicensed("templates/selectplans.vm").contains("name=\"custom.bamboo.template.order\""));

        // Clears the existing link first, so the assertion below proves that the save wrote it.
        job("PROJ-APP-JOB").remove("custom.bamboo.template.list");
        // templateName is the URL-encoded template entry; %3D decodes to '=', which gives 'Build
        // job=PROJ-TPL-JOB'.
        t.submit("admin", page, "submit-form=Save&requesttype=builds&templateName=Build+job%3DPROJ-TPL-JOB&selectedplans=PROJ-APP-JOB"
                + "&custom.bamboo.template.order=true&custom.bamboo.template.task=true");
        Map<String, String> c = job("PROJ-APP-JOB");
        assertEquals("Build job=PROJ-TPL-JOB", c.get("custom.bamboo.template.list"));
        // Options that were checked are stored as true, and docker, which the form left out, stays
        // absent and reads as null.
        assertEquals("true|true|null", c.get("custom.bamboo.template.order") + "|" + c.get("custom.bamboo.template.task") + "|" + c.get("custom.bamboo.template.docker"));
    }

    @Test
    void environmentTemplatesSubmitReplacesLink() throws Exception {
        // A third environment gives the submit below two targets besides the template.
        t.addEnvironment(103, "Staging");
        String page = "/plugins/servlet/templates/configureenvironments";
        t.send("admin", page, null);
        // Templates are listed by project/environment name, and candidate environments by id, 101
        // to 103.
        assertEquals(List.of("Shop/Template"), values("templates"));
        assertEquals(List.of("101", "102", "103"), values("plans"));

        // selectedplans repeats once for each target, and each target must end up with one
        // LINKED_TEMPLATE_ID holding the template id 101.
        t.submit("admin", page, "submit-form=Save&requesttype=deployments&templateName=101&selectedplans=102&selectedplans=103");
        for (long id : new long[] {102, 103}) {
            List<String> links = t.get(VariableDefinitionManager.class).getDeploymentEnvironmentVariables(id).stream()
                    .filter(v -> v.getKey().equals("LINKED_TEMPLATE_ID")).map(VariableDefinition::getValue).toList();
            assertEquals(List.of("101"), links, "environment " + id);
        }
    }

    @Test
    void propagatorSetsKeyOnSelectedJobs() throws Exception {
        String page = "/plugins/servlet/templates/propagateconfig";
        t.send("admin", page, null);
        assertEquals(List.of("PROJ-APP-JOB"), values("plans"));
        // The config page offers job configuration keys such as clean.build as options.
        assertTrue(t.renderLicensed("templates/selectconfigitems.vm").contains("<option value=\"clean.build\">"));

        // Only the selected job takes the new value; the template job keeps true.
        t.submit("admin", page, "submit-form=Save&requesttype=config&configkey=clean.build&configvalue=false&selectedplans=PROJ-APP-JOB");
        assertEquals("false", job("PROJ-APP-JOB").get("clean.build"));
        assertEquals("true", job("PROJ-TPL-JOB").get("clean.build"));
    }

    @Test
    void changesNeedThePageTokenAndPropagatorAnAdmin() throws Exception {
        // Sent with t.send instead of t.submit, the build form leaves the cleared link unset, and
        // environment 102 keeps its old first variable.
        job("PROJ-APP-JOB").remove("custom.bamboo.template.list");
        t.send("admin", "/plugins/servlet/templates/configurebuilds", "submit-form=Save&requesttype=builds&templateName=Build+job%3DPROJ-TPL-JOB&selectedplans=PROJ-APP-JOB");
        assertNull(job("PROJ-APP-JOB").get("custom.bamboo.template.list"));
        t.send("admin", "/plugins/servlet/templates/configureenvironments", "submit-form=Save&requesttype=deployments&templateName=101&selectedplans=102");
        assertEquals("Shop/Template", t.get(VariableDefinitionManager.class).getDeploymentEnvironmentVariables(102).get(0).getValue());

        String page = "/plugins/servlet/templates/propagateconfig";
        // An admin GET carrying every form field as a query also leaves clean.build unset.
        t.send("admin", page + "?submit-form=Save&requesttype=config&configkey=clean.build&configvalue=false&selectedplans=PROJ-APP-JOB", null);
        assertNull(job("PROJ-APP-JOB").get("clean.build"));
        // Anonymous and plain users are both redirected away from the propagator.
        for (String user : new String[] {null, "user"}) {
            assertEquals(302, t.send(user, page, null).statusCode());
        }
    }
}
