// Stand-in for the Bamboo host: the name of the user signed in on the current thread; the host sets it per request.
package com.atlassian.bamboo.user;

public class BambooAuthenticationContext {
    private final ThreadLocal<String> user = new ThreadLocal<>();

    public String getUser() {
        return user.get();
    }

    public void setUser(String name) {
        user.set(name);
    }
}
