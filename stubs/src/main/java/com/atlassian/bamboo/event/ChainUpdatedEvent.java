// Stand-in for the Bamboo host: the event that a plan was updated.
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.event.Event;

public class ChainUpdatedEvent extends Event {
    private final PlanKey planKey;

    public ChainUpdatedEvent(Object source, PlanKey planKey) {
        super(source);
        this.planKey = planKey;
    }

    public PlanKey getPlanKey() {
        return planKey;
    }
}
