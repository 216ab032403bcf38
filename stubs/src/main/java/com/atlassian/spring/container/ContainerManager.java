// Stand-in for the Bamboo host: the host's components by bean name.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ContainerManager {
    private static final Map<String, Object> components = new ConcurrentHashMap<>();

    private ContainerManager() {
    }

    public static Object getComponent(String name) {
        return components.get(name);
    }

    public static void registerComponent(String name, Object component) {
        components.put(name, component);
    }
}
