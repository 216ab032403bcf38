// Stand-in for the Bamboo host: an artifact a job produces.
package com.atlassian.bamboo.plan.artifact;

import com.atlassian.bamboo.build.Job;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ArtifactDefinitionImpl implements ArtifactDefinition {
    private long id;
    private String name;
    private String location;
    private String copyPattern;
    private boolean sharedArtifact;
    @JsonIgnore
    private Job producerJob;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCopyPattern() {
        return copyPattern;
    }

    public void setCopyPattern(String copyPattern) {
        this.copyPattern = copyPattern;
    }

    public boolean isSharedArtifact() {
        return sharedArtifact;
    }

    public void setSharedArtifact(boolean sharedArtifact) {
        this.sharedArtifact = sharedArtifact;
    }

    @JsonIgnore
    public Job getProducerJob() {
        return producerJob;
    }

    public void setProducerJob(Job producerJob) {
        this.producerJob = producerJob;
    }

    @Override
    public String toString() {
        return name + " " + location + " " + copyPattern;
    }
}
