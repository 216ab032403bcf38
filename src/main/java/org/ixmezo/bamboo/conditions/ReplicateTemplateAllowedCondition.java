/*
 * Shows a fragment only when the global setting stored under Constants.TEMPLATE_SYSTEM_KEY reads
 * as true. The value is read from Bandana's global context on every shouldDisplay call. A value
 * saved by TemplatesGlobalConfigurePlugin therefore takes effect on the next check. The context
 * map passed in is not consulted.
 */
package org.ixmezo.bamboo.conditions;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.baseconditions.BaseCondition;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.ixmezo.bamboo.configuration.Constants;

@Scanned
public class ReplicateTemplateAllowedCondition implements BaseCondition, Condition {
    private BandanaManager bandanaManager;

    @Autowired
    public ReplicateTemplateAllowedCondition(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    @Override
    public void init(final Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> map) {
        // Whatever object is stored is judged through its toString form, so a Boolean true and the
        // string "true" are treated alike.
        final Object o =  bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT,Constants.TEMPLATE_SYSTEM_KEY);
        // A key that was never saved hides the fragment.
        if(o == null) {
            return  false;
        }
        // The comparison ignores case, so "TRUE" and "True" pass, while "yes" or "1" give false.
        return  o.toString().equalsIgnoreCase("true");
    }

    public BandanaManager getBandanaManager() {
        return bandanaManager;
    }

    /**
     * Replaces the constructor-supplied manager for later shouldDisplay calls.
     */
    public void setBandanaManager(final BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }
}
