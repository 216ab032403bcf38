package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.event.ChainUpdatedEvent;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;

import java.util.Map;

import org.ixmezo.bamboo.TestHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlanCacheListenerTest {
    @Test
    void cacheIsBuiltAtStartAndRebuiltOnChainUpdate() throws Exception {
        TestHost t = new TestHost();
        PlanCacheListener listener = t.get(PlanCacheListener.class);
        assertEquals(Map.of("Build job", "PROJ-TPL-JOB"), listener.getPlancache());

        t.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey("PROJ-APP"))
                .getBuildDefinition().getCustomConfiguration().put("custom.bamboo.template.enabled", "yes");
        assertEquals(1, listener.getPlancache().size());
        t.host.publish(new ChainUpdatedEvent(this, PlanKeys.getPlanKey("PROJ-APP")));
        assertEquals(Map.of("Build job", "PROJ-TPL-JOB", "App job", "PROJ-APP-JOB"), listener.getPlancache());
    }
}
