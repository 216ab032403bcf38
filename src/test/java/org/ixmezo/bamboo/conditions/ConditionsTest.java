/*
 * Covers the licence condition and the menu links the host shows to each signed-in user. With no
 * licence in the sample data, both the evaluator and the web condition answer false. Admins see
 * strictly more links than users and anonymous visitors see none. The operations link opens to
 * users through a global Bandana flag, and the build-configuration link needs at least one plan.
 */
package org.ixmezo.bamboo.conditions;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.HashMap;
import java.util.List;

import org.ixmezo.bamboo.TestHost;
import org.ixmezo.bamboo.configuration.Constants;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConditionsTest {
    @Test
    void licenceIsReportedMissing() throws Exception {
        TestHost t = new TestHost();
        assertFalse(new ConditionEvaluator(t.get(PluginLicenseManager.class)).evaluate(ConditionType.LICENSED));
        // init with an empty parameter map runs before shouldDisplay, as the host would call it.
        IsPluginLicensedCondition condition = (IsPluginLicensedCondition) t.host.create(IsPluginLicensedCondition.class);
        condition.init(new HashMap<>());
        assertFalse(condition.shouldDisplay(new HashMap<>()));
    }

    @Test
    void menuFollowsUserSettingAndPlans() throws Exception {
        TestHost t = new TestHost();
        t.signIn("admin");
        List<String> admin = t.host.visibleLinks();
        t.signIn("user");
        List<String> user = t.host.visibleLinks();
        // Strict superset: the admin sees every user link and at least one more.
        assertTrue(admin.containsAll(user) && admin.size() > user.size(), admin + " / " + user);
        assertTrue(user.stream().noneMatch(l -> l.contains("/operations")));
        t.signIn(null);
        assertEquals(List.of(), t.host.visibleLinks());

        // Setting the global template-system key to "true" is what lets an ordinary user see the
        // operations link.
        t.get(BandanaManager.class).setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, Constants.TEMPLATE_SYSTEM_KEY, "true");
        t.signIn("user");
        assertTrue(t.host.visibleLinks().stream().anyMatch(l -> l.contains("/operations")));

        t.signIn("admin");
        // Checks the admin list taken earlier, while plans still existed, before the plans are
        // cleared.
        assertTrue(admin.stream().anyMatch(l -> l.contains("/configurebuilds")));
        t.host.data.plans.clear();
        assertTrue(t.host.visibleLinks().stream().noneMatch(l -> l.contains("/configurebuilds")));
    }
}
