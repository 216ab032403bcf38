/*
 * Decides whether a web fragment is shown by asking Bamboo's permission manager for the global
 * READ permission. It has the same shape as the administration condition, differing only in the
 * permission checked. The manager arrives through the constructor and can be swapped through the
 * setter.
 */
package org.ixmezo.bamboo.conditions;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.security.acegi.acls.BambooPermission;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class GlobalReadPermissionCondition implements Condition
{
    private static final Logger log = Logger.getLogger(GlobalReadPermissionCondition.class);
    BambooPermissionManager bambooPermissionManager;

    @Autowired
    public GlobalReadPermissionCondition(@ComponentImport BambooPermissionManager bambooPermissionManager) {
        this.bambooPermissionManager = bambooPermissionManager;
    }

    /**
     * Takes no descriptor parameters, so there is nothing to initialise.
     */
    public void init(Map params) throws PluginParseException
    {

    }

    /**
     * The context map is not consulted; visibility follows only from the global READ check.
     */
    public boolean shouldDisplay(Map context)
    {
        return bambooPermissionManager.hasGlobalPermission(BambooPermission.READ);
    }

    /**
     * Overwrites the injected manager, and later checks use the new one.
     */
    public void setBambooPermissionManager(BambooPermissionManager bambooPermissionManager)
    {
        this.bambooPermissionManager = bambooPermissionManager;
    }
}
