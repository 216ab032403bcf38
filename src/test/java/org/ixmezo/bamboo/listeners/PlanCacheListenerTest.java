/*
 * Checks the listener's map from template job name to job key. The map is built at host start from
 * the sample plan marked as a template, and rebuilt when a plan is saved as a template, either
 * through the HTTP edit form or through a ChainUpdatedEvent. An exception thrown while scanning
 * one plan reaches the caller of publish but does not stop a later rebuild.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.chains.DefaultChain;
import com.atlassian.bamboo.event.ChainUpdatedEvent;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;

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

            // Ticking template-enabled on PROJ-APP adds its job under the name "App job".
            t.send("admin", "/plan/PROJ-APP/edit", "custom.bamboo.template.enabled=true&checkBoxFields=custom.bamboo.template.enabled");
            assertEquals(Map.of("Build job", "PROJ-TPL-JOB", "App job", "PROJ-APP-JOB"), listener.getPlancache());
        } finally {
            t.stop();
        }
    }

    @Test
    void aFailedScanDoesNotStopLaterOnes() throws Exception {
        TestHost t = new TestHost();
        // Only the first getBuildDefinition call throws, so the first rebuild fails and later
        // rebuilds can read this chain.
        DefaultChain unreadable = new DefaultChain() {
            int reads;

            @Override
            public BuildDefinition getBuildDefinition() {
                if (reads++ == 0) {
                    throw new IllegalStateException("plan unreadable");
                }
                return super.getBuildDefinition();
            }
        };
        unreadable.key = "PROJ-NEW";
        t.host.data.plans.add(unreadable);
        // The scan's exception propagates out of publish.
        assertThrows(IllegalStateException.class, () -> t.host.publish(new ChainUpdatedEvent(t.host, unreadable.getPlanKey())));

        t.get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey("PROJ-APP")).getBuildDefinition().getCustomConfiguration().put("custom.bamboo.template.enabled", "true");
        t.host.publish(new ChainUpdatedEvent(t.host, PlanKeys.getPlanKey("PROJ-APP")));
        // The new chain, readable now but not marked as a template, stays out of the map.
        assertEquals(Map.of("Build job", "PROJ-TPL-JOB", "App job", "PROJ-APP-JOB"), t.get(PlanCacheListener.class).getPlancache());
    }
}
