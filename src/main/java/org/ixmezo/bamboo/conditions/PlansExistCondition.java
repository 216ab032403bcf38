/*
 * Shows a fragment only when Bamboo's plan cache holds at least one plan. The CachedPlanManager
 * may be set by the constructor, field injection or the setter. If all of these leave it null,
 * getCachedPlanManager looks it up by bean name and keeps the result. shouldDisplay returns false
 * when even that lookup gives null.
 */
package org.ixmezo.bamboo.conditions;

import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.spring.container.ContainerManager;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class PlansExistCondition implements Condition {
    /**
     * Filled both through this annotation and the constructor; either way the getter covers the
     * case where it is still null.
     */
    @Inject
    private CachedPlanManager cachedPlanManager;

    @Autowired
    public PlansExistCondition(@ComponentImport CachedPlanManager cachedPlanManager) {
        this.cachedPlanManager = cachedPlanManager;
    }

    @Override
    public void init(final Map<String, String> map) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // Going through the getter rather than the field triggers the container lookup on first
        // use.
        if(getCachedPlanManager()==null) {
            return false;
        }
        // Zero plans, for example on an instance with no plans yet, hides the fragment.
        return !getCachedPlanManager().getPlans().isEmpty();
    }

    public void setCachedPlanManager(final CachedPlanManager cachedPlanManager) {
        this.cachedPlanManager = cachedPlanManager;
    }

    /**
     * Stores the looked-up manager in the field, so the name lookup runs only while the field is
     * null; a lookup that returns null is tried again on the next call.
     */
    public CachedPlanManager getCachedPlanManager() {
        if(cachedPlanManager==null) {
            cachedPlanManager = (CachedPlanManager)  ContainerManager.getComponent("cachedPlanManager");
        }
        return cachedPlanManager;
    }
}
