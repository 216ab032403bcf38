// Stand-in for the Bamboo host: an artifact a job produces.
package com.atlassian.bamboo.plan.artifact;

import com.atlassian.bamboo.build.Job;

public interface ArtifactDefinition {
    long getId();

    String getName();

    void setName(String name);

    String getLocation();

    void setLocation(String location);

    String getCopyPattern();

    void setCopyPattern(String copyPattern);

    boolean isSharedArtifact();

    void setSharedArtifact(boolean sharedArtifact);

    Job getProducerJob();

    void setProducerJob(Job producerJob);
}
