// Stand-in for the Bamboo host: a Bandana context; only the global one is used.
package com.atlassian.bamboo.bandana;

public final class PlanAwareBandanaContext {
    public static final PlanAwareBandanaContext GLOBAL_CONTEXT = new PlanAwareBandanaContext();

    private PlanAwareBandanaContext() {
    }
}
