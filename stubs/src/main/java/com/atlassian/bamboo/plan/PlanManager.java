// Stand-in for the Bamboo host: finds and saves the plans and jobs of the in-memory Bamboo.
package com.atlassian.bamboo.plan;

import bamboohost.BambooData;
import com.atlassian.bamboo.build.DefaultJob;
import com.atlassian.bamboo.chains.DefaultChain;
import com.atlassian.bamboo.chains.DefaultChainStage;

import java.util.ArrayList;
import java.util.List;

public class PlanManager {
    private final BambooData data;

    public PlanManager(BambooData data) {
        this.data = data;
    }

    public Plan getPlanByKey(PlanKey key) {
        for (DefaultChain chain : data.plans) {
            if (chain.getKey().equals(key.getKey())) {
                return chain;
            }
            for (DefaultJob job : chain.getAllJobs()) {
                if (job.getKey().equals(key.getKey())) {
                    return job;
                }
            }
        }
        return null;
    }

    public List<TopLevelPlan> getAllPlansUnrestricted() {
        return new ArrayList<>(data.plans);
    }

    /** Puts the plan in the store in place of the one with the same key, or adds a new chain. */
    public void savePlan(Plan plan) {
        Plan stored = getPlanByKey(plan.getPlanKey());
        if (stored == plan) {
            return;
        }
        if (plan instanceof DefaultChain) {
            data.plans.remove(stored);
            data.plans.add((DefaultChain) plan);
        } else if (stored != null) {
            DefaultJob job = (DefaultJob) plan;
            for (DefaultChainStage stage : ((DefaultChain) ((DefaultJob) stored).getParent()).getStages()) {
                stage.jobs.replaceAll(j -> j == stored ? job : j);
            }
        }
    }
}
