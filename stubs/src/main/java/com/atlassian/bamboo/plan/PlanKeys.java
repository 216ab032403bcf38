// Stand-in for the Bamboo host: builds plan keys.
package com.atlassian.bamboo.plan;

public final class PlanKeys {
    private PlanKeys() {
    }

    public static PlanKey getPlanKey(String key) {
        return new PlanKey(key);
    }
}
