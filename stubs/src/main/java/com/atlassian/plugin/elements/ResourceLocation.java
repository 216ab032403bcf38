// Stand-in for the Bamboo host: a resource a plug-in module declares.
package com.atlassian.plugin.elements;

public class ResourceLocation {
    private final String type;
    private final String name;
    private final String location;

    public ResourceLocation(String type, String name, String location) {
        this.type = type;
        this.name = name;
        this.location = location;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }
}
