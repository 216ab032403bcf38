// Stand-in for the Bamboo host: a requirement of an environment, bound from the data file.
package com.atlassian.bamboo.v2.build.requirement;

import com.atlassian.bamboo.v2.build.agent.capability.TypeOfMatch;

public class RequirementDetails {
    public long id;
    public String key;
    public TypeOfMatch typeOfMatch;
    public String matchValue;

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public TypeOfMatch getTypeOfMatch() {
        return typeOfMatch;
    }

    public String getMatchValue() {
        return matchValue;
    }
}
