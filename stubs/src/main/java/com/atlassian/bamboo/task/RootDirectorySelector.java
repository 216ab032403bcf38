// Stand-in for the Bamboo host: where a task runs.
package com.atlassian.bamboo.task;

public class RootDirectorySelector {
    public String directory;
}
