package org.ixmezo.bamboo;

import bamboohost.BambooHost;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The host example on the sample data, as the tests use it. Its Velocity renderer records what a
 * servlet hands it, so a test can render the view the licensed branch names with that context.
 */
public class TestHost {
    public final Recorder renderer = new Recorder();
    public final BambooHost host;
    private Server server;
    /** Keeps the session cookie, as a browser does. */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public TestHost() throws Exception {
        host = BambooHost.load(new File("stubs/bamboo-data.json"), renderer);
    }

    public <T> T get(Class<T> type) {
        return host.get(type);
    }

    /** Adds an environment to the sample deployment project. */
    public Environment addEnvironment(long id, String name) {
        Environment environment = new Environment();
        environment.id = id;
        environment.name = name;
        environment.deploymentProjectId = 100;
        host.data.deploymentProjects.get(0).getEnvironments().add(environment);
        return environment;
    }

    public void signIn(String user) {
        get(BambooAuthenticationContext.class).setUser(user);
    }

    /** Sends a request to the started host as the given user (null: anonymous); a null form means GET. */
    public HttpResponse<String> send(String user, String path, String form) throws Exception {
        if (server == null) {
            server = host.start(0);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        }
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Opens the page, then posts the form with the token the page was handed, as its form does. */
    public HttpResponse<String> submit(String user, String path, String form) throws Exception {
        send(user, path, null);
        return send(user, path, form + "&token=" + renderer.context.get("token"));
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Renders a view with the context the servlet last handed its renderer. */
    public String renderLicensed(String view) throws IOException {
        StringWriter out = new StringWriter();
        renderer.render(view, renderer.context, out);
        return out.toString();
    }

    public static class Recorder extends TemplateRenderer {
        public String template;
        public Map<String, Object> context;

        @Override
        public void render(String templatePath, Map<String, Object> context, Writer writer) throws IOException {
            this.template = templatePath;
            this.context = context;
            super.render(templatePath, context, writer);
        }
    }
}
