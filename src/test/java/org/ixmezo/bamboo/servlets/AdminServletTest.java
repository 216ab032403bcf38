/*
 * Drives the templates operations servlet with TestHost requests after seeding global Bandana
 * values through set. The tests then check the page text, the renderer context, login redirects
 * and the BuildReplicationEvent that is published. JUnit makes a new instance per test by default,
 * so each test gets its own host, which stop shuts down afterwards.
 */
package org.ixmezo.bamboo.servlets;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.ixmezo.bamboo.TestHost;
import org.ixmezo.bamboo.base.CoreComponentsAbstractServlet;
import org.ixmezo.bamboo.events.BuildReplicationEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AdminServletTest {
    static final String PAGE = "/plugins/servlet/templates/operations";
    final TestHost t;
    final BandanaManager bandana;

    AdminServletTest() throws Exception {
        t = new TestHost();
        bandana = t.get(BandanaManager.class);
    }

    @AfterEach
    void stop() throws Exception {
        t.stop();
    }

    void set(String key, String value) {
        bandana.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key, value);
    }

    /**
     * Registered with the EventPublisher to catch a BuildReplicationEvent; complete ignores any
     * later event, so the future keeps the first one.
     */
    public static class Listener {
        final CompletableFuture<BuildReplicationEvent> seen = new CompletableFuture<>();

        @EventListener
        public void on(BuildReplicationEvent event) {
            seen.complete(event);
        }
    }

    @Test
    void pageShowsSettingsAndReplicateBuildsPublishesEvent() throws Exception {
        set("org.ixmezo.permissions", "true");
        // Without a licence the served page only reports that fact, so the settings text is
        // checked on a licensed render of the same template.
        HttpResponse<String> get = t.send("admin", PAGE, null);
        assertTrue(get.body().contains("no valid licence"), get.body());
        String page = t.renderLicensed("templates/operations.vm");
        assertTrue(page.contains("Block permission replication: true") && page.contains("Block variable overwriting: false"), page);
        // A GET that carries the Replicate Builds parameter must not trigger replication, so
        // eventText stays empty.
        t.send("admin", PAGE + "?custom.bamboo.template.repl.depl=Replicate+Builds", null);
        assertEquals("", t.renderer.context.get("eventText"));

        Listener listener = new Listener();
        t.get(EventPublisher.class).register(listener);
        // The posted form does trigger it; get waits up to five seconds and throws
        // TimeoutException if no event arrives.
        t.submit("admin", PAGE, "custom.bamboo.template.repl.depl=Replicate+Builds&custom.bamboo.template.pause.server=on");
        assertNotNull(listener.seen.get(5, TimeUnit.SECONDS));
        // The paused-server choice from the form shows up in the confirmation text.
        assertTrue(t.renderLicensed("templates/operations.vm").contains("replication was triggered.( pause )"));
    }

    @Test
    void strangersAreSentToLoginUnlessPagesAreOpen() throws Exception {
        // An anonymous request and a plain user are both redirected to login, with the page's
        // absolute URL as the destination.
        for (String user : new String[] {null, "user"}) {
            HttpResponse<String> r = t.send(user, PAGE, null);
            assertEquals(302, r.statusCode());
            assertTrue(r.headers().firstValue("Location").orElse("").contains("/login?os_destination=http"), r.headers().toString());
        }
        set("org.ixmezo.system.header", "true");
        assertEquals(200, t.send("user", PAGE, null).statusCode());
        assertEquals(302, t.send(null, PAGE, null).statusCode());
    }

    @Test
    void settingsAreFalseWhenUnsetOrBlank() {
        CoreComponentsAbstractServlet s = (CoreComponentsAbstractServlet) t.host.servlets.get("/templates/operations");
        assertEquals("false|false|false", s.getArtifactsSetting() + "|" + s.getVariablesSetting() + "|" + s.getPermissionsSetting());
        set("org.ixmezo.artifacts", " ");
        set("org.ixmezo.variables", "");
        set("org.ixmezo.permissions", " true ");
        // A blank or empty value reads as false, while a non-blank value comes back untrimmed, as
        // ' true ' shows.
        assertEquals("false|false| true ", s.getArtifactsSetting() + "|" + s.getVariablesSetting() + "|" + s.getPermissionsSetting());
        set("org.ixmezo.artifacts", "rename");
        assertEquals("rename", s.getArtifactsSetting());
    }
}
