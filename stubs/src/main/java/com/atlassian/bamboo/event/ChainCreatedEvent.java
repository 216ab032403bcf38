// Stand-in for the Bamboo host: the event that a plan was created.
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.event.Event;

public class ChainCreatedEvent extends Event {
    private final PlanKey planKey;

    public ChainCreatedEvent(Object source, PlanKey planKey) {
        super(source);
        this.planKey = planKey;
    }

    public PlanKey getPlanKey() {
        return planKey;
    }
}
