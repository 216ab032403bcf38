// Stand-in for the Bamboo host: a stage of a chain.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.build.Job;

import java.util.List;

public interface ChainStage {
    List<? extends Job> getJobs();
}
