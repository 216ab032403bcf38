// Stand-in for the Bamboo host: a top-level plan.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.chains.Chain;

import java.util.List;

public interface TopLevelPlan extends Chain {
    List<? extends Job> getAllJobs();
}
