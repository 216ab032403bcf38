// Stand-in for the Bamboo host: a plan or environment variable.
package com.atlassian.bamboo.variable;

public class VariableDefinition {
    public long id;
    public String key;
    public String value;

    public VariableDefinition() {
    }

    public VariableDefinition(long id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
