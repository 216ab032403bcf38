// Stand-in for the Bamboo host: the plan cache.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanKey;

public class ImmutablePlanCacheService {
    /** The read-only views are the live plans of the in-memory Bamboo, so no cached copy is left to drop. */
    public void cascadeInvalidate(PlanKey planKey) {
    }
}
