// Stand-in for the Bamboo host: a condition whose answer is carried in resource URLs under queryKey().
package com.atlassian.plugin.webresource.condition;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public abstract class SimpleUrlReadingCondition {
    public void init(Map<String, String> params) throws PluginParseException {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        return isConditionTrue();
    }

    protected abstract boolean isConditionTrue();

    protected abstract String queryKey();
}
