/*
 * Reads the licence from the injected UPM licence manager on every call, so nothing is cached;
 * isDefined is checked before get, so an absent licence gives false instead of failing.
 */
package org.ixmezo.bamboo.conditions;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Answers the plug-in's conditions. LICENSED holds only for a present and valid licence.
 */
public class ConditionEvaluator {

    private final PluginLicenseManager licenseManager;

    public ConditionEvaluator(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean evaluate(ConditionType type) {
        if (type == ConditionType.LICENSED) {
            Option<PluginLicense> license = licenseManager.getLicense();
            return license.isDefined() && license.get().isValid();
        }
        // Every other type, and a null type, falls through to false.
        return false;
    }
}
