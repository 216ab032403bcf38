// Stand-in for the Bamboo host: a docker volume mapping.
package com.atlassian.bamboo.docker;

public class DataVolume {
    public String sourceDirectory;
    public String containerDirectory;
}
