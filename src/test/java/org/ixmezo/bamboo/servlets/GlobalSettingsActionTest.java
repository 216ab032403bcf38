/*
 * Opens the global settings action as admin, posts all five fields and reads them back from global
 * Bandana under keys prefixed org.ixmezo. It then checks that a plain user is redirected to login.
 * The host is stopped in finally because this class has no @AfterEach.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bandana.BandanaManager;

import java.net.http.HttpResponse;

import org.ixmezo.bamboo.TestHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** TemplatesGlobalConfigurePlugin through the host's action URL. */
class GlobalSettingsActionTest {
    @Test
    void adminLoadsAndSavesTheFiveSettings() throws Exception {
        TestHost t = new TestHost();
        String action = "/admin/templates/configureTemplates.action";
        try {
            String form = t.send("admin", action, null).body();
            // Defaults before any save: filter repository.* and templateSystem false.
            assertTrue(form.contains("name=\"filter\" value=\"repository.*\"") && form.contains("name=\"templateSystem\" value=\"false\""), form);

            t.send("admin", action, "templateSystem=true&filter=script.*&permissions=yes&variables=no&artifacts=rename");
            BandanaManager b = t.get(BandanaManager.class);
            StringBuilder stored = new StringBuilder();
            // The templateSystem field is stored as system.header; the other four fields keep
            // their own names.
            for (String key : new String[] {"system.header", "filter", "permissions", "variables", "artifacts"}) {
                stored.append(b.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "org.ixmezo." + key)).append(' ');
            }
            assertEquals("true script.* yes no rename ", stored.toString());

            HttpResponse<String> user = t.send("user", action, null);
            assertEquals(302, user.statusCode());
            assertTrue(user.headers().firstValue("Location").orElse("").contains("/login?os_destination="));
        } finally {
            t.stop();
        }
    }
}
