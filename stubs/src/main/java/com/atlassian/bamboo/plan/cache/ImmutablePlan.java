// Stand-in for the Bamboo host: the read-only view of a plan.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanKey;

public interface ImmutablePlan {
    String getKey();

    PlanKey getPlanKey();
}
