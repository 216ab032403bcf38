// Stand-in for the Bamboo host: the docker settings of a build definition.
package com.atlassian.bamboo.docker;

import java.util.ArrayList;
import java.util.List;

public class DockerPipelineConfiguration {
    private boolean enabled;
    private String image;
    private List<DataVolume> dataVolumes = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<DataVolume> getDataVolumes() {
        return dataVolumes;
    }

    public void setDataVolumes(List<DataVolume> dataVolumes) {
        this.dataVolumes = dataVolumes;
    }
}
