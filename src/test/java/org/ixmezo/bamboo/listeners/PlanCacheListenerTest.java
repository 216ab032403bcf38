package org.ixmezo.bamboo.listeners;

import java.util.Map;

import org.ixmezo.bamboo.TestHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlanCacheListenerTest {
    @Test
    void cacheIsBuiltAtStartAndRebuiltWhenAPlanIsSaved() throws Exception {
        TestHost t = new TestHost();
        try {
            PlanCacheListener listener = t.get(PlanCacheListener.class);
            assertEquals(Map.of("Build job", "PROJ-TPL-JOB"), listener.getPlancache());

            t.send("admin", "/plan/PROJ-APP/edit", "custom.bamboo.template.enabled=true&checkBoxFields=custom.bamboo.template.enabled");
            assertEquals(Map.of("Build job", "PROJ-TPL-JOB", "App job", "PROJ-APP-JOB"), listener.getPlancache());
        } finally {
            t.stop();
        }
    }
}
