/*
 * Gathers the string keys shared by the conditions and configuration classes. The keys beginning
 * with PREFIX name entries in Bandana's global context. The custom.bamboo.template group forms a
 * separate namespace that does not use PREFIX.
 */
package org.ixmezo.bamboo.configuration;

/**
 * Storage keys for settings. The PREFIX keys are global settings written by
 * TemplatesGlobalConfigurePlugin; for example, TEMPLATE_FILTER_KEY is "org.ixmezo.filter".
 */
public class Constants {

    public static final String PREFIX = "org.ixmezo.";
    /**
     * Resolves to "org.ixmezo.system.header"; ReplicateTemplateAllowedCondition reads it as a
     * case-insensitive "true" flag.
     */
    public static final String TEMPLATE_SYSTEM_KEY = PREFIX +"system.header";
    public static final String TEMPLATE_FILTER_KEY = PREFIX +"filter";
    public static final String TEMPLATE_DEPLOY_PERMISSIONS_KEY = PREFIX +"permissions";
    public static final String TEMPLATE_DEPLOY_VARIABLES_KEY = PREFIX +"variables";
    public static final String TEMPLATE_ARTIFACTS_KEY = PREFIX +"artifacts";

    /**
     * None of these keys start with PREFIX, so they cannot clash with the global settings above.
     */
    public static final String SELECTED_TEMPLATE = "custom.bamboo.template.list";
    public static final String SELECTED_TEMPLATE_TASK = "custom.bamboo.template.task";
    public static final String SELECTED_TEMPLATE_VARIABLE = "custom.bamboo.template.variables";
    public static final String SELECTED_TEMPLATE_TRIGGERS = "custom.bamboo.template.triggers";
    public static final String SELECTED_TEMPLATE_DOCKER = "custom.bamboo.template.docker";
    public static final String SELECTED_TEMPLATE_ARTIFACTS = "custom.bamboo.template.artifacts";
    public static final String SELECTED_TEMPLATE_STATES = "custom.bamboo.template.states";
    public static final String SELECTED_TEMPLATE_REQUIREMENTS = "custom.bamboo.template.requirements";
    public static final String SELECTED_TEMPLATE_CONFIG = "custom.bamboo.template.config";
    public static final String SELECTED_TEMPLATE_ORDER = "custom.bamboo.template.order";
    public static final String SELECTED_TEMPLATE_ENABLED = "custom.bamboo.template.enabled";
    /**
     * One level deeper than the rest: "custom.bamboo.template.pause.enabled" does not start with
     * the text of SELECTED_TEMPLATE_ENABLED, so the two keys stay distinct.
     */
    public static final String SELECTED_TEMPLATE_PAUSE = "custom.bamboo.template.pause.enabled";
    public static final String TASK_PREFIX = "";
}
