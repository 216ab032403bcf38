// Stand-in for the Bamboo host: the host example. It loads a data file into the in-memory Bamboo,
// joins the plug-in's modules as atlassian-plugin.xml declares them and serves them with Jetty.
package bamboohost;

import com.atlassian.bamboo.ServerLifecycleManager;
import com.atlassian.bamboo.build.BuildDefinitionManager;
import com.atlassian.bamboo.deployments.environments.requirement.EnvironmentRequirementService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentTaskService;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.event.ChainUpdatedEvent;
import com.atlassian.bamboo.event.ServerStartedEvent;
import com.atlassian.bamboo.fieldvalue.BuildDefinitionConverter;
import com.atlassian.bamboo.notification.NotificationManager;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.artifact.ArtifactDefinitionManager;
import com.atlassian.bamboo.plan.artifact.ArtifactSubscriptionManager;
import com.atlassian.bamboo.plan.branch.ChainBranchManager;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plan.cache.ImmutablePlanCacheService;
import com.atlassian.bamboo.plan.configuration.MiscellaneousPlanConfigurationPlugin;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.security.acegi.acls.HibernateMutableAclService;
import com.atlassian.bamboo.task.TaskConfigurationService;
import com.atlassian.bamboo.task.TaskManager;
import com.atlassian.bamboo.trigger.TriggerConfigurationService;
import com.atlassian.bamboo.trigger.TriggerTypeManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.v2.build.BaseBuildConfigurationAwarePlugin;
import com.atlassian.bamboo.variable.VariableConfigurationService;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BambooHost {
    public final BambooData data;
    private final List<Object> services = new ArrayList<>();
    private final List<Object> components = new ArrayList<>();
    /** URL pattern to servlet, in descriptor order. */
    public final Map<String, HttpServlet> servlets = new LinkedHashMap<>();
    private final List<Element> webItems = new ArrayList<>();
    private final List<MiscellaneousPlanConfigurationPlugin> planModules = new ArrayList<>();
    private final Map<String, Element> actions = new LinkedHashMap<>();

    /** Services in overrides are handed out in place of the stand-in ones of the same type. */
    public BambooHost(BambooData data, Object... overrides) throws Exception {
        this.data = data;
        services.addAll(Arrays.asList(overrides));
        PlanManager planManager = new PlanManager(data);
        BambooAuthenticationContext authenticationContext = new BambooAuthenticationContext();
        services.addAll(Arrays.asList(data, planManager, new CachedPlanManager(data), new ImmutablePlanCacheService(),
                new PluginAccessor(), new TransactionTemplate(), new TaskConfigurationService(),
                new BuildDefinitionManager(planManager), new ArtifactDefinitionManager(data), new ServerLifecycleManager(data),
                new DeploymentProjectService(data), new VariableDefinitionManager(data), new VariableConfigurationService(data),
                new NotificationManager(), new PluginLicenseManager(), new EnvironmentService(data),
                new EnvironmentTaskService(data), new UserManager(data), new LoginUriProvider(),
                new com.atlassian.templaterenderer.TemplateRenderer(), new com.atlassian.bamboo.template.TemplateRenderer(),
                new EventPublisher(), new ChainBranchManager(), new BandanaManager(data),
                new TriggerConfigurationService(data, planManager), new TriggerTypeManager(),
                new EnvironmentRequirementService(data), authenticationContext, new HibernateMutableAclService(data),
                new ArtifactSubscriptionManager(), new BambooPermissionManager(data, authenticationContext),
                new PluginSettingsFactory(data), new TaskManager(), new BuildDefinitionConverter()));
        ContainerManager.registerComponent("cachedPlanManager", get(CachedPlanManager.class));
        ContainerManager.registerComponent("bandanaManager", get(BandanaManager.class));
        ContainerManager.registerComponent("taskManager", get(TaskManager.class));
        ContainerManager.registerComponent("templateRenderer", get(com.atlassian.bamboo.template.TemplateRenderer.class));
        ContainerManager.registerComponent("loginUriProvider", get(LoginUriProvider.class));

        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        for (Element component : children(plugin, "component")) {
            components.add(create(Class.forName(component.getAttribute("class"))));
        }
        // All components are registered as event listeners here, whereas in Bamboo a plugin
        // component gets events only after it registers itself with the EventPublisher.
        components.forEach(get(EventPublisher.class)::register);
        for (Element servlet : children(plugin, "servlet")) {
            servlets.put(text(servlet, "url-pattern"), (HttpServlet) create(Class.forName(servlet.getAttribute("class"))));
        }
        webItems.addAll(children(plugin, "web-item"));
        for (Element xwork : children(plugin, "xwork")) {
            for (Element pkg : children(xwork, "package")) {
                for (Element action : children(pkg, "action")) {
                    actions.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action", action);
                }
            }
        }
        for (Element module : children(plugin, "additionalBuildConfigurationPlugin")) {
            BaseBuildConfigurationAwarePlugin configurator = (BaseBuildConfigurationAwarePlugin) create(Class.forName(module.getAttribute("class")));
            ModuleDescriptor<Object> descriptor = new ModuleDescriptor<>(plugin.getAttribute("key") + ":" + module.getAttribute("key"));
            for (Element resource : children(module, "resource")) {
                descriptor.getResources().add(new ResourceLocation(resource.getAttribute("type"), resource.getAttribute("name"), resource.getAttribute("location")));
            }
            configurator.init(descriptor);
            planModules.add((MiscellaneousPlanConfigurationPlugin) configurator);
        }
        runUpgradeTasks();
        publish(new ServerStartedEvent(this));
    }

    public static BambooHost load(File dataFile, Object... overrides) throws Exception {
        return new BambooHost(new ObjectMapper().readValue(dataFile, BambooData.class), overrides);
    }

    /** A service or component of the given type. */
    public <T> T get(Class<T> type) {
        for (Object o : services) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return components.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    public void publish(Object event) {
        get(EventPublisher.class).publish(event);
    }

    /** Creates a module's class through its largest constructor, handing in services and components by type. */
    public Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = Arrays.stream(type.getConstructors()).max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
        Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(this::get).toArray();
        return constructor.newInstance(arguments);
    }

    /** Runs each upgrade task whose build number is above the one recorded for its plugin key, and records it. */
    private void runUpgradeTasks() throws Exception {
        PluginSettings settings = get(PluginSettingsFactory.class).createGlobalSettings();
        for (Object component : components) {
            if (component instanceof PluginUpgradeTask) {
                PluginUpgradeTask task = (PluginUpgradeTask) component;
                String key = task.getPluginKey() + ":build";
                Object recorded = settings.get(key);
                if (task.getBuildNumber() > (recorded == null ? 0 : Integer.parseInt(recorded.toString()))) {
                    task.doUpgrade();
                    settings.put(key, String.valueOf(task.getBuildNumber()));
                }
            }
        }
    }

    /** The links of the web-items whose conditions display for the current user. */
    public List<String> visibleLinks() throws Exception {
        List<String> links = new ArrayList<>();
        for (Element item : webItems) {
            List<Element> conditions = children(item, "condition");
            boolean or = false;
            for (Element group : children(item, "conditions")) {
                conditions.addAll(children(group, "condition"));
                or = "OR".equals(group.getAttribute("type"));
            }
            boolean display = !or;
            for (Element element : conditions) {
                Condition condition = (Condition) create(Class.forName(element.getAttribute("class")));
                // Each condition gets an empty parameter map and an empty context, so any param
                // elements under a condition are ignored, unlike the plugin framework, which
                // passes them to init.
                condition.init(new HashMap<>());
                boolean shown = condition.shouldDisplay(new HashMap<>());
                display = or ? display || shown : display && shown;
            }
            if (display) {
                links.add(text(item, "link") + " " + text(item, "label"));
            }
        }
        return links;
    }

    public Server start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(new Filter() {
            public void init(FilterConfig config) {
            }

            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                HttpServletRequest http = signedIn((HttpServletRequest) request);
                get(BambooAuthenticationContext.class).setUser(http.getRemoteUser());
                chain.doFilter(http, response);
            }

            public void destroy() {
            }
        }), "/*", null);
        servlets.forEach((pattern, servlet) -> context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + pattern));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                serve(request, response);
            }
        }), "/");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The request as the user its basic authentication names, when the password matches. */
    private HttpServletRequest signedIn(HttpServletRequest request) {
        // Users are recognised here only through HTTP basic authentication on each request; Bamboo
        // also signs users in through its login form and keeps them in a session.
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return request;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6))).split(":", 2);
        BambooData.User user = data.user(credentials[0]);
        if (user == null || credentials.length < 2 || !credentials[1].equals(user.password)) {
            return request;
        }
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return user.name;
            }
        };
    }

    private void serve(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        response.setContentType("text/html;charset=utf-8");
        try {
            if (path.equals("/login")) {
                // Anonymous requests to /login get a basic-authentication challenge, where Bamboo
                // shows its sign-in form.
                if (request.getRemoteUser() == null) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"Bamboo\"");
                    response.sendError(401);
                } else {
                    String destination = request.getParameter("os_destination");
                    response.sendRedirect(destination == null ? "/" : destination);
                }
            } else if (path.equals("/")) {
                StringBuilder page = new StringBuilder("<html><body><h1>Bamboo</h1><p>Signed in as " + (request.getRemoteUser() == null ? "nobody" : request.getRemoteUser())
                        + " (<a href=\"/login\">sign in</a>)</p><ul>");
                for (String link : visibleLinks()) {
                    String[] parts = link.split(" ", 2);
                    page.append("<li><a href=\"").append(parts[0]).append("\">").append(parts[1]).append("</a></li>");
                }
                response.getWriter().append(page).append("</ul></body></html>");
            } else if (actions.containsKey(path)) {
                serveAction(actions.get(path), request, response);
            } else if (path.startsWith("/plan/")) {
                servePlan(path.substring(6).split("/"), request, response);
            } else {
                response.sendError(404);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** GET: doDefault; POST: bind the fields, execute. Then the result's freemarker view. Admins only. */
    private void serveAction(Element action, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String user = request.getRemoteUser();
        if (user == null || !data.user(user).admin) {
            response.sendRedirect(get(LoginUriProvider.class).getLoginUri(java.net.URI.create(request.getRequestURL().toString())).toASCIIString());
            return;
        }
        Object instance = create(Class.forName(action.getAttribute("class")));
        String result;
        // A GET always runs doDefault and binds nothing, whereas Bamboo runs doDefault only for a
        // '!doDefault' action URL, runs execute otherwise, and binds parameters on any method.
        if ("POST".equals(request.getMethod())) {
            for (Method method : instance.getClass().getMethods()) {
                String name = method.getName();
                // Only setters that take one String are bound, with the parameter's first value;
                // Bamboo's action framework also converts values for setters of other types.
                if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == String.class) {
                    String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    if (request.getParameter(field) != null) {
                        method.invoke(instance, request.getParameter(field));
                    }
                }
            }
            result = (String) instance.getClass().getMethod("execute").invoke(instance);
        } else {
            result = (String) instance.getClass().getMethod("doDefault").invoke(instance);
        }
        for (Element view : children(action, "result")) {
            // Every matching result is rendered as a template from its text, whatever its type, so
            // a redirect result in the descriptor would not redirect as it does in Bamboo.
            if (view.getAttribute("name").equals(result)) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", instance);
                response.getWriter().append(get(com.atlassian.bamboo.template.TemplateRenderer.class).render(view.getTextContent().trim(), context));
            }
        }
    }

    /** /plan/KEY shows the applicable modules' view HTML, /plan/KEY/edit their edit HTML; the edit POST stores the custom.* fields and publishes ChainUpdatedEvent. */
    private void servePlan(String[] parts, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Plan plan = get(PlanManager.class).getPlanByKey(PlanKeys.getPlanKey(parts[0]));
        if (plan == null) {
            response.sendError(404);
            return;
        }
        boolean edit = parts.length > 1 && parts[1].equals("edit");
        if (edit && "POST".equals(request.getMethod())) {
            Map<String, String> configuration = plan.getBuildDefinition().getCustomConfiguration();
            String[] checkBoxes = request.getParameterValues("checkBoxFields");
            for (String field : checkBoxes == null ? new String[0] : checkBoxes) {
                configuration.put(field, "false");
            }
            request.getParameterMap().forEach((name, values) -> {
                if (name.startsWith("custom.")) {
                    configuration.put(name, values[0]);
                }
            });
            get(BuildDefinitionManager.class).savePlanAndDefinition(plan, plan.getBuildDefinition());
            publish(new ChainUpdatedEvent(this, plan.getPlanKey()));
        }
        StringBuilder page = new StringBuilder("<html><body><h1>" + plan.getName() + "</h1>");
        for (MiscellaneousPlanConfigurationPlugin module : planModules) {
            if (module.isApplicableTo((ImmutablePlan) plan)) {
                // Edit HTML is built from a new, empty BuildConfiguration, whereas Bamboo hands in
                // one that holds the plan's configuration.
                page.append(edit ? module.getEditHtml(new BuildConfiguration(), plan) : module.getViewHtml(plan));
            }
        }
        response.getWriter().append(page).append("</body></html>");
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static String text(Element parent, String name) {
        return children(parent, name).get(0).getTextContent().trim();
    }

    /** Arguments: the data file and the port. */
    public static void main(String[] args) throws Exception {
        load(new File(args[0])).start(Integer.parseInt(args[1])).join();
    }
}
