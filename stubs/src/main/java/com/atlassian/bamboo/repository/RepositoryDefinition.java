// Stand-in for the Bamboo host: a repository linked to a plan.
package com.atlassian.bamboo.repository;

public class RepositoryDefinition {
    public long id;
    public String name;

    public long getId() {
        return id;
    }
}
