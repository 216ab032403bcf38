// Stand-in for the Bamboo host: the read-only view of a stage.
package com.atlassian.bamboo.chains.cache;

import com.atlassian.bamboo.plan.cache.ImmutableJob;

import java.util.List;

public interface ImmutableChainStage {
    List<? extends ImmutableJob> getJobs();
}
