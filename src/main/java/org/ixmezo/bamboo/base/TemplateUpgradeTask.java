/*
 * Implements SAL's PluginUpgradeTask: the constructor opens the plugin's global settings, and
 * doUpgrade reads one string from them under a fixed key and reports no messages.
 */
package org.ixmezo.bamboo.base;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;
import java.util.Collections;

public class TemplateUpgradeTask implements PluginUpgradeTask 
{
	PluginSettings settings;
	
	public TemplateUpgradeTask(PluginSettingsFactory pluginSettingsFactory) 
	{
		this.settings = pluginSettingsFactory.createGlobalSettings();
	}
	
	public String getShortDescription() 
	{
		return "Migrates template property";
    }
    
	public Collection<Message> doUpgrade() throws Exception 
	{
		final String KEY_USERNAME  = "com.atlassian.example:username";
		
		String username = (String) settings.get(KEY_USERNAME);
		
        return Collections.emptySet();
    }
    
    @Override
    public String getPluginKey() 
    {
        return "com.atlassian.example";
    }

    @Override
    public int getBuildNumber() 
    {
        // SAL compares this build number with the one it has recorded for the plugin key above to
        // decide whether doUpgrade still needs to run.
        return 1;
    }
	
}
