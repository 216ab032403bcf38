/*
 * Holds the full keys of Bamboo's bundled repository, task and trigger modules, in
 * pluginKey:moduleKey form, so other code can compare modules without repeating the strings.
 * Several keys are built by string concatenation when the class is initialised.
 */
package org.ixmezo.bamboo.configuration;

public class BambooCustomPluginKeys {

    /**
     * Bamboo remote agent application key
     */
    public static final String BAMBOO_REMOTE_AGENT_APPLICATION_KEY = "bamboo-remote-agent";
    /**
     * Shared plugin-key prefix; for example, TASK_VCS_CHECKOUT_PLUGIN_KEY becomes
     * "com.atlassian.bamboo.plugins.vcs:task.vcs.checkout".
     */
    private static final String PLUGINS = "com.atlassian.bamboo.plugins";
    public static final String TASK_VCS_CHECKOUT_PLUGIN_KEY = PLUGINS+".vcs:task.vcs.checkout";

    /**
     * These three repository keys share one plugin key and differ only after the colon.
     */
    public static final String SVN_REPOSITORY_PLUGIN_KEY = "com.atlassian.bamboo.plugin.system.repository:svn";
    public static final String CVS_REPOSITORY_PLUGIN_KEY = "com.atlassian.bamboo.plugin.system.repository:cvs";
    public static final String PERFORCE_REPOSITORY_PLUGIN_KEY = "com.atlassian.bamboo.plugin.system.repository:p4";

    public static final String GIT_REPOSITORY_PLUGIN_KEY = "com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-git:git";
    public static final String MERCURIAL_REPOSITORY_PLUGIN_KEY = "com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-mercurial:hg";
    public static final String BITBUCKET_CLOUD_REPOSITORY_PLUGIN_KEY = "com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-bitbucket:bb";
    public static final String BITBUCKET_SERVER_REPOSITORY_PLUGIN_KEY = "com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-stash:stash-rep";

    /**
     * A plugin key with no module part; the next two keys append a module name after a colon, e.g.
     * "com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin:cleanWorkingDirectoryTask".
     */
    public static final String ARTIFACT_DOWNLOAD_PLUGIN_KEY = PLUGINS+".bamboo-artifact-downloader-plugin";
    public static final String CLEAN_WORKINGDIR_TASK_MODULE_KEY = ARTIFACT_DOWNLOAD_PLUGIN_KEY+":cleanWorkingDirectoryTask";
    public static final String ARTIFACT_DOWNLOAD_TASK_MODULE_KEY = ARTIFACT_DOWNLOAD_PLUGIN_KEY+":artifactdownloadertask";
    public static final String VARIABLE_INJECT_TASK_MODULE_KEY = PLUGINS+".bamboo-variable-inject-plugin:inject";
    public static final String SCRIPT_BUILDER_TASK_PLUGIN_KEY = PLUGINS+".scripttask:task.builder.script";
    public static final String MAVEN2_TASK_MODULE_KEY = PLUGINS+".maven:task.builder.mvn2";

    /**
     * The two literals join with no separator, giving
     * "com.atlassian.bamboo.plugins.stash.atlassian-bamboo-plugin-stash:stashTrigger"; this key
     * does not go through PLUGINS.
     */
    public static final String STASH_TRIGGER_PLUGIN_KEY = "com.atlassian.bamboo.plugins.stash." +
            "atlassian-bamboo-plugin-stash:stashTrigger";


}
