// Stand-in for the Bamboo host: the artifact subscriptions service (not called).
package com.atlassian.bamboo.plan.artifact;

public class ArtifactSubscriptionManager {
}
