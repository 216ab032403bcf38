// Stand-in for the Bamboo host: renders FreeMarker templates from the class path.
package com.atlassian.bamboo.template;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class TemplateRenderer {
    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_35);

    public TemplateRenderer() {
        configuration.setClassForTemplateLoading(TemplateRenderer.class, "/");
        configuration.setDefaultEncoding("UTF-8");
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    }

    public String render(String templatePath, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        try {
            configuration.getTemplate(templatePath.startsWith("/") ? templatePath.substring(1) : templatePath)
                    .process(context, out);
        } catch (IOException | TemplateException e) {
            throw new IllegalStateException("Cannot render " + templatePath, e);
        }
        return out.toString();
    }
}
