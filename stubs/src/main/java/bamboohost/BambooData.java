// Stand-in for the Bamboo host: the in-memory Bamboo state, bound from the data file with Jackson.
package bamboohost;

import com.atlassian.bamboo.ServerLifecycleState;
import com.atlassian.bamboo.chains.DefaultChain;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BambooData {
    public List<User> users = new ArrayList<>();
    /** Global Bandana values. */
    public Map<String, Object> settings = new HashMap<>();
    public List<DefaultChain> plans = new ArrayList<>();
    public List<DeploymentProject> deploymentProjects = new ArrayList<>();
    /**
     * Never read from the data file, so plugin settings start empty on each load; Bamboo keeps
     * them across restarts.
     */
    @JsonIgnore
    public Map<String, Object> pluginSettings = new HashMap<>();
    @JsonIgnore
    public ServerLifecycleState serverState = ServerLifecycleState.RUNNING;
    private long lastId = 100000;

    public synchronized long nextId() {
        return ++lastId;
    }

    public User user(String name) {
        return users.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }

    public static class User {
        public String name;
        public String password;
        public boolean admin;
    }
}
