// Stand-in for the Bamboo host: the plan branch service (not called).
package com.atlassian.bamboo.plan.branch;

public class ChainBranchManager {
}
