// Stand-in for the Bamboo host: the event that a job's or plan's build configuration was updated.
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.event.Event;

public class BuildConfigurationUpdatedEvent extends Event {
    private final PlanKey planKey;

    public BuildConfigurationUpdatedEvent(Object source, PlanKey planKey) {
        super(source);
        this.planKey = planKey;
    }

    public PlanKey getPlanKey() {
        return planKey;
    }
}
