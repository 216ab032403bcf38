// Stand-in for the Bamboo host: a plan or job key such as PROJ-PLAN or PROJ-PLAN-JOB.
package com.atlassian.bamboo.plan;

public final class PlanKey {
    private final String key;

    public PlanKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanKey && ((PlanKey) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
