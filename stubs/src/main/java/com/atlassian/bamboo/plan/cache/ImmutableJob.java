// Stand-in for the Bamboo host: the read-only view of a job.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableJob extends ImmutablePlan {
}
