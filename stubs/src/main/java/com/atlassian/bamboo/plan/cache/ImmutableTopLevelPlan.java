// Stand-in for the Bamboo host: the read-only view of a top-level plan.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.chains.cache.ImmutableChainStage;

import java.util.List;

public interface ImmutableTopLevelPlan extends ImmutablePlan {
    List<? extends ImmutableChainStage> getAllStages();
}
