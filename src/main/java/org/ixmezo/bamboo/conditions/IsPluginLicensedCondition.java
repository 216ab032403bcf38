/*
 * Decides visibility from the LICENSED check of the ConditionEvaluator passed to the constructor,
 * serving both as a URL-reading web-resource condition and as a plain web-item condition.
 */
package org.ixmezo.bamboo.conditions;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

public class IsPluginLicensedCondition extends SimpleUrlReadingCondition implements Condition
{
    private ConditionEvaluator conditionEvaluator;

    public IsPluginLicensedCondition(final ConditionEvaluator conditionEvaluator)
    {
        this.conditionEvaluator= conditionEvaluator;
    }

    @Override
    protected boolean isConditionTrue()
    {

        return conditionEvaluator.evaluate(ConditionType.LICENSED);
    }

    /**
     * Key under which SimpleUrlReadingCondition records this condition's result in resource URLs.
     */
    @Override
    protected String queryKey()
    {
        return "cvbamtmplplugin";
    }

    /**
     * The web-item path reuses isConditionTrue, so both paths give the same answer.
     */
    @Override
    public boolean shouldDisplay(Map<String, Object> map)
    {
        return isConditionTrue();
    }
}
