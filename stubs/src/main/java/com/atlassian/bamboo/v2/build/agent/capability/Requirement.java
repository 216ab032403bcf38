// Stand-in for the Bamboo host: a job requirement.
package com.atlassian.bamboo.v2.build.agent.capability;

public interface Requirement {
    long getId();

    String getKey();

    String getMatchValue();

    boolean isRegexMatch();

    TypeOfMatch getTypeOfMatch();

    String getPluginModuleKey();

    long getOwnerId();

    boolean belongsToPlugin();
}
