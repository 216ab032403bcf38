// Stand-in for the Bamboo host: a plan or a job.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.build.BuildDefinition;

public interface Plan {
    String getKey();

    String getName();

    PlanKey getPlanKey();

    BuildDefinition getBuildDefinition();
}
