// Stand-in for the Bamboo host: global permissions of the signed-in user (admin: ADMINISTRATION and READ; others: READ).
package com.atlassian.bamboo.security;

import bamboohost.BambooData;
import com.atlassian.bamboo.security.acegi.acls.BambooPermission;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

public class BambooPermissionManager {
    public static final Authentication SYSTEM_AUTHORITY = new UsernamePasswordAuthenticationToken("SYSTEM", "",
            new GrantedAuthority[]{new GrantedAuthorityImpl("ROLE_ADMIN")});

    private final BambooData data;
    private final BambooAuthenticationContext authenticationContext;

    public BambooPermissionManager(BambooData data, BambooAuthenticationContext authenticationContext) {
        this.data = data;
        this.authenticationContext = authenticationContext;
    }

    public boolean hasGlobalPermission(BambooPermission permission) {
        String name = authenticationContext.getUser();
        BambooData.User user = name == null ? null : data.user(name);
        if (user == null) {
            return false;
        }
        // Any other permission always gives false here. Bamboo's own manager checks each
        // permission against the global ACL instead.
        return permission.equals(BambooPermission.READ) || (permission.equals(BambooPermission.ADMINISTRATION) && user.admin);
    }
}
