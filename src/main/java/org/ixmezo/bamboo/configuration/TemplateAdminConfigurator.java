/*
 * Adds a section to top-level plan configuration by rendering the FreeMarker templates that this
 * module's descriptor names "view" and "edit". Both HTML methods follow the same steps. Each looks
 * up its resource and builds a context with the plugin and with the plan under both "build" and
 * "plan". The edit method also adds the BuildConfiguration. The base class then populates the
 * context, and a TemplateRenderer fetched lazily from the ContainerManager renders it. A missing
 * resource yields an empty string instead of markup.
 */
package org.ixmezo.bamboo.configuration;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
import com.atlassian.bamboo.plan.configuration.MiscellaneousPlanConfigurationPlugin;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bamboo.v2.build.BaseBuildConfigurationAwarePlugin;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class TemplateAdminConfigurator extends BaseBuildConfigurationAwarePlugin
        implements MiscellaneousPlanConfigurationPlugin{
    protected static final Logger log = LoggerFactory.getLogger(TemplateAdminConfigurator.class);
    @Inject
    private PlanManager planManager;

    @Inject
    private PluginLicenseManager licenseManager;

    /**
     * Not injected; filled on first use by getTemplateRenderer.
     */
    private TemplateRenderer templateRenderer;

    /**
     * Restricts the section to top-level plans; any other ImmutablePlan, such as a job, returns
     * false.
     */
    @Override
    public boolean isApplicableTo(@NotNull final ImmutablePlan immutablePlan) {
        return immutablePlan instanceof ImmutableTopLevelPlan;
    }

    /**
     * Looks the renderer up by the bean name "templateRenderer" only while the field is null, then
     * reuses it.
     */
    public TemplateRenderer getTemplateRenderer() {
        if(templateRenderer==null) {
            templateRenderer =  (TemplateRenderer)  ContainerManager.getComponent("templateRenderer");
        }
        return templateRenderer;
    }

    @Nullable
    @Override
    public String getViewHtml(@NotNull final Plan plan) {
        // If the descriptor has no freemarker resource named "view", the method skips rendering
        // and returns an empty string.
        ResourceLocation resourceLocation = moduleDescriptor.getResourceLocation("freemarker","view");
        if (resourceLocation != null) {
            String templatePath = resourceLocation.getLocation();
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("plugin", this);

            // The same plan is stored under two names so that templates may refer to either.
            context.put("build", plan);
            context.put("plan", plan);

            // Runs after the puts above, so any entry the base class writes under the same key
            // replaces the earlier value.
            populateContextForView(context, plan);

            return  getTemplateRenderer().render(templatePath, context);
        }
        return "";
    }

    @Nullable
    @Override
    public String getEditHtml(@NotNull final BuildConfiguration buildConfiguration, @Nullable final Plan plan) {
        ResourceLocation resourceLocation = moduleDescriptor.getResourceLocation("freemarker","edit");
        if (resourceLocation != null) {
            String templatePath = resourceLocation.getLocation();
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("plugin", this);

            context.put("build", plan);
            context.put("plan", plan);
            // Only the edit template receives the BuildConfiguration.
            context.put("buildConfiguration", buildConfiguration);

            populateContextForEdit(context, buildConfiguration, plan);

            return  getTemplateRenderer().render(templatePath, context);
        }
        return "";
    }
}
