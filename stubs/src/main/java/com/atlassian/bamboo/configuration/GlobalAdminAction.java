// Stand-in for the Bamboo host: an administration action; the host calls doDefault to show it and execute to submit.
package com.atlassian.bamboo.configuration;

public abstract class GlobalAdminAction {
    public static final String INPUT = "input";
    public static final String SUCCESS = "success";

    public String doDefault() throws Exception {
        return INPUT;
    }

    public String execute() throws Exception {
        return SUCCESS;
    }
}
