// Stand-in for the Bamboo host: the plan cache.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanKey;

import java.util.HashSet;
import java.util.Set;

public class ImmutablePlanCacheService {
    /** The read-only views are the live plans, so invalidating only records the key. */
    private final Set<PlanKey> invalidated = new HashSet<>();

    public void cascadeInvalidate(PlanKey planKey) {
        invalidated.add(planKey);
    }
}
