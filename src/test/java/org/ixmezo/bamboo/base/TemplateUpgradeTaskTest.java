/*
 * Checks the template upgrade task's run-once marker. Starting the host leaves "1" under the
 * plug-in key plus ":build" in the global plug-in settings. A second host over the same data,
 * given a settings factory that records every key it reads, reads only that marker. The task's
 * doUpgrade must also return no messages.
 */
package org.ixmezo.bamboo.base;

import bamboohost.BambooHost;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.List;

import org.ixmezo.bamboo.TestHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TemplateUpgradeTaskTest {
    @Test
    void runsOnceAndFinishesWithoutMessages() throws Exception {
        TestHost t = new TestHost();
        TemplateUpgradeTask task = t.get(TemplateUpgradeTask.class);
        String key = task.getPluginKey() + ":build";
        assertEquals("1", t.get(PluginSettingsFactory.class).createGlobalSettings().get(key));

        List<String> read = new ArrayList<>();
        PluginSettingsFactory recording = new PluginSettingsFactory(t.host.data) {
            @Override
            public PluginSettings createGlobalSettings() {
                return new PluginSettings(t.host.data.pluginSettings) {
                    @Override
                    public Object get(String k) {
                        read.add(k);
                        return super.get(k);
                    }
                };
            }
        };
        // Builds a second host over the same data, so its start-up reads of global settings go
        // through the recording factory.
        new BambooHost(t.host.data, recording);
        assertEquals(List.of(key), read);
        assertTrue(task.doUpgrade().isEmpty());
    }
}
