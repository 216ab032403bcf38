// Stand-in for the Bamboo host: renders Velocity templates from the class path.
package com.atlassian.templaterenderer;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public void render(String templatePath, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templatePath, "UTF-8").merge(new VelocityContext(context), writer);
        writer.flush();
    }
}
