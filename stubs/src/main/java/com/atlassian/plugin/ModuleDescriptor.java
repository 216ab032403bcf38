// Stand-in for the Bamboo host: a plug-in module: its complete key and resources.
package com.atlassian.plugin;

import com.atlassian.plugin.elements.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public class ModuleDescriptor<T> {
    private final String completeKey;
    private final List<ResourceLocation> resources = new ArrayList<>();

    public ModuleDescriptor(String completeKey) {
        this.completeKey = completeKey;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public List<ResourceLocation> getResources() {
        return resources;
    }

    public ResourceLocation getResourceLocation(String type, String name) {
        for (ResourceLocation resource : resources) {
            if (resource.getType().equals(type) && resource.getName().equals(name)) {
                return resource;
            }
        }
        return null;
    }
}
