// Stand-in for the Bamboo host: a stage, bound from the data file.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.build.DefaultJob;
import com.atlassian.bamboo.chains.cache.ImmutableChainStage;

import java.util.ArrayList;
import java.util.List;

public class DefaultChainStage implements ChainStage, ImmutableChainStage {
    public String name;
    public List<DefaultJob> jobs = new ArrayList<>();

    public List<DefaultJob> getJobs() {
        return jobs;
    }
}
