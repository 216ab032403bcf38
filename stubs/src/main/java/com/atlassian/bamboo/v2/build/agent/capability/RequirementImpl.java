// Stand-in for the Bamboo host: a job requirement.
package com.atlassian.bamboo.v2.build.agent.capability;

public class RequirementImpl implements Requirement {
    private long id;
    private String key;
    private String matchValue = ".*";
    private boolean regexMatch;
    private TypeOfMatch typeOfMatch = TypeOfMatch.EXISTS;
    private String pluginModuleKey;
    private long ownerId = -1;

    public RequirementImpl() {
    }

    public RequirementImpl(Requirement requirement) {
        this.key = requirement.getKey();
        this.matchValue = requirement.getMatchValue();
        this.regexMatch = requirement.isRegexMatch();
        this.typeOfMatch = requirement.getTypeOfMatch();
        this.pluginModuleKey = requirement.getPluginModuleKey();
        this.ownerId = requirement.getOwnerId();
    }

    public RequirementImpl(String key, String matchValue, boolean regexMatch, TypeOfMatch typeOfMatch, String pluginModuleKey, long ownerId) {
        this.key = key;
        this.matchValue = matchValue;
        this.regexMatch = regexMatch;
        this.typeOfMatch = typeOfMatch;
        this.pluginModuleKey = pluginModuleKey;
        this.ownerId = ownerId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(String matchValue) {
        this.matchValue = matchValue;
    }

    public boolean isRegexMatch() {
        return regexMatch;
    }

    public void setRegexMatch(boolean regexMatch) {
        this.regexMatch = regexMatch;
    }

    public TypeOfMatch getTypeOfMatch() {
        return typeOfMatch;
    }

    public void setTypeOfMatch(TypeOfMatch typeOfMatch) {
        this.typeOfMatch = typeOfMatch;
    }

    public String getPluginModuleKey() {
        return pluginModuleKey;
    }

    public void setPluginModuleKey(String pluginModuleKey) {
        this.pluginModuleKey = pluginModuleKey;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public boolean belongsToPlugin() {
        return pluginModuleKey != null;
    }
}
