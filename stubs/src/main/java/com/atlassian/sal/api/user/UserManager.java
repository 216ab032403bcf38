// Stand-in for the Bamboo host: the signed-in user of a request and whether a user is a system admin.
package com.atlassian.sal.api.user;

import bamboohost.BambooData;

import javax.servlet.http.HttpServletRequest;

public class UserManager {
    private final BambooData data;

    public UserManager(BambooData data) {
        this.data = data;
    }

    public UserKey getRemoteUserKey(HttpServletRequest request) {
        String name = request.getRemoteUser();
        return name != null && data.user(name) != null ? new UserKey(name) : null;
    }

    public boolean isSystemAdmin(UserKey userKey) {
        BambooData.User user = userKey == null ? null : data.user(userKey.getStringValue());
        return user != null && user.admin;
    }
}
