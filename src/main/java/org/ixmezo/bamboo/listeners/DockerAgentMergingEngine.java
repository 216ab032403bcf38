/*
 * Copies a build template's Docker pipeline settings (the enabled flag, the image and the data
 * volumes) onto a clone's build definition.
 */
package org.ixmezo.bamboo.listeners;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.docker.DataVolume;

import java.util.ArrayList;
import java.util.List;

public class DockerAgentMergingEngine {

    public static void merge(BuildDefinition template, BuildDefinition clone) {
        clone.getDockerPipelineConfiguration().setEnabled(template.getDockerPipelineConfiguration().isEnabled());
        clone.getDockerPipelineConfiguration().setImage(template.getDockerPipelineConfiguration().getImage());
        // The clone gets a list of its own holding the template's volume entries, so adding or
        // removing entries in one list leaves the other list unchanged.
        List<DataVolume> dataVolumes = new ArrayList<>();
        dataVolumes.addAll(template.getDockerPipelineConfiguration().getDataVolumes());
        clone.getDockerPipelineConfiguration().setDataVolumes(dataVolumes);
    }
}
