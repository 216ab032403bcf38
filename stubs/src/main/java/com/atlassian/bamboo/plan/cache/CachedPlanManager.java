// Stand-in for the Bamboo host: the read-only plan views of the in-memory Bamboo.
package com.atlassian.bamboo.plan.cache;

import bamboohost.BambooData;

import java.util.ArrayList;
import java.util.List;

public class CachedPlanManager {
    private final BambooData data;

    public CachedPlanManager(BambooData data) {
        this.data = data;
    }

    public List<ImmutableTopLevelPlan> getPlansUnrestricted() {
        return new ArrayList<>(data.plans);
    }

    public List<ImmutableTopLevelPlan> getPlans() {
        // Here every plan is returned with no permission check, unlike Bamboo, which returns only
        // plans the user may view.
        return getPlansUnrestricted();
    }

    public <T extends ImmutablePlan> List<T> getPlans(Class<T> type) {
        List<T> plans = new ArrayList<>();
        data.plans.stream().filter(type::isInstance).map(type::cast).forEach(plans::add);
        return plans;
    }
}
