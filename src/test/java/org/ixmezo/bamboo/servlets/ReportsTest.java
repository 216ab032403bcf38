/*
 * Checks the build and environment reports, which sort plans into the goodPlans, brokenPlans and
 * notTemplated context lists. Each test GETs a report, then joins each list's plan names; an empty
 * list joins to an empty string. So 'PROJ-APP-JOB||PROJ-TPL-JOB' means no broken plans. Between
 * requests, links in the stored configuration are changed to move a job from good to broken.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.variable.VariableConfigurationService;

import java.util.List;

import org.ixmezo.bamboo.TestHost;
import org.ixmezo.bamboo.entities.TemplatedPlanEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReportsTest {
    final TestHost t;

    ReportsTest() throws Exception {
        t = new TestHost();
    }

    @AfterEach
    void stop() throws Exception {
        t.stop();
    }

    /**
     * Unchecked cast of the list that the report servlet stored in the renderer context under
     * name.
     */
    @SuppressWarnings("unchecked")
    List<TemplatedPlanEntity> list(String name) {
        return (List<TemplatedPlanEntity>) t.renderer.context.get(name);
    }

    /**
     * Joins plan names with commas, giving an empty string when the list is empty.
     */
    String plans(String name) {
        return String.join(",", list(name).stream().map(TemplatedPlanEntity::getPlan).toList());
    }

    @Test
    void buildReportSortsJobs() throws Exception {
        String page = "/plugins/servlet/templates/reportbuilds";
        t.send("user", page, null);
        assertEquals("PROJ-APP-JOB||PROJ-TPL-JOB", plans("goodPlans") + "|" + plans("brokenPlans") + "|" + plans("notTemplated"));
        String details = list("notTemplated").get(0).getDetails();
        // The template job's details list its configuration, including its artifact entry, but
        // never the word password.
        assertTrue(details.contains("jdk=17") && details.contains("dist-PROJ-TPL-JOB=*.jar") && !details.contains("password"), details);
        assertTrue(t.renderLicensed("templates/reports/template.builds.vm").contains("<td>PROJ-APP-JOB</td><td>PROJ-TPL-JOB</td>"));

        // Linking to a plan key that does not exist moves the job from goodPlans to brokenPlans.
        t.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey("PROJ-APP-JOB")).getBuildDefinition().getCustomConfiguration()
                .put("custom.bamboo.template.list", "Gone=GONE-PLAN-JOB");
        t.send("user", page, null);
        assertEquals("|PROJ-APP-JOB|PROJ-TPL-JOB", plans("goodPlans") + "|" + plans("brokenPlans") + "|" + plans("notTemplated"));

        // A link with an empty key must still give a 200 page and counts as broken.
        t.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey("PROJ-APP-JOB")).getBuildDefinition().getCustomConfiguration()
                .put("custom.bamboo.template.list", "Gone=");
        assertEquals(200, t.send("user", page, null).statusCode());
        assertEquals("|PROJ-APP-JOB|PROJ-TPL-JOB", plans("goodPlans") + "|" + plans("brokenPlans") + "|" + plans("notTemplated"));
        assertEquals(302, t.send(null, page, null).statusCode());
    }

    @Test
    void environmentReportSortsEnvironments() throws Exception {
        t.addEnvironment(103, "Staging");
        // Environment 103 links to template id 999, which no environment has, so it lands in
        // brokenPlans and its template shows as the raw id.
        t.get(VariableConfigurationService.class).createVariableForEnvironment(103, "LINKED_TEMPLATE_ID", "999");
        t.get(VariableConfigurationService.class).createVariableForEnvironment(103, "db.secret", "s3");
        t.send("user", "/plugins/servlet/templates/reportenvironments", null);
        assertEquals("Shop/Production|Shop/Staging|Shop/Template", plans("goodPlans") + "|" + plans("brokenPlans") + "|" + plans("notTemplated"));
        assertEquals("Shop/Template|999", list("goodPlans").get(0).getTemplate() + "|" + list("brokenPlans").get(0).getTemplate());
        String page = t.renderLicensed("templates/reports/template.envs.vm");
        // The environment report shows ordinary variables but leaves out db.secret.
        assertTrue(page.contains("url=https://shop.example/prod") && !page.contains("db.secret"), page);
        assertEquals(302, t.send(null, "/plugins/servlet/templates/reportenvironments", null).statusCode());
    }
}
