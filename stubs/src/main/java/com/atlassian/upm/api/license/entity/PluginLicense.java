// Stand-in for the Bamboo host: a plug-in licence.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}
