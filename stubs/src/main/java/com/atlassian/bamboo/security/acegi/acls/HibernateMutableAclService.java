// Stand-in for the Bamboo host: the ACLs of environments, kept as the environments' permission entries.
package com.atlassian.bamboo.security.acegi.acls;

import bamboohost.BambooData;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import org.acegisecurity.acls.AccessControlEntry;
import org.acegisecurity.acls.MutableAcl;
import org.acegisecurity.acls.NotFoundException;
import org.acegisecurity.acls.Permission;
import org.acegisecurity.acls.domain.AccessControlEntryImpl;
import org.acegisecurity.acls.domain.AclImpl;
import org.acegisecurity.acls.domain.BasePermission;
import org.acegisecurity.acls.domain.ConsoleAuditLogger;
import org.acegisecurity.acls.objectidentity.ObjectIdentityImpl;
import org.acegisecurity.acls.sid.GrantedAuthoritySid;
import org.acegisecurity.acls.sid.PrincipalSid;
import org.acegisecurity.acls.sid.Sid;
import org.acegisecurity.util.FieldUtils;

import java.util.ArrayList;
import java.util.List;

public class HibernateMutableAclService {
    /** Permission names by bit: the first five are acegi's BasePermission masks. */
    private static final List<String> NAMES = List.of("READ", "WRITE", "CREATE", "DELETE", "ADMINISTRATION", "BUILD", "CLONE");

    private final EnvironmentService environments;

    public HibernateMutableAclService(BambooData data) {
        this.environments = new EnvironmentService(data);
    }

    /**
     * Only environment ids are looked up here, and an id with no environment throws acegi's
     * NotFoundException. Bamboo's own service keeps ACLs for plans and projects as well, and
     * stores them in its database rather than in the environment's permission list.
     */
    public MutableAcl readMutableAclById(long environmentId) {
        Environment environment = environment(environmentId);
        // The caller's rights were checked by the host before it reached this service.
        AclImpl acl = new AclImpl(new ObjectIdentityImpl(Environment.class, environmentId), environmentId,
                (a, changeType) -> { }, new ConsoleAuditLogger());
        // Loaded entries carry ids, as acegi's own lookup does it: straight into the ACL's list.
        @SuppressWarnings("unchecked")
        List<AccessControlEntry> aces = (List<AccessControlEntry>) FieldUtils.getProtectedFieldValue("aces", acl);
        long id = 0;
        for (Environment.AclEntry entry : environment.permissions) {
            Sid sid = entry.group ? new GrantedAuthoritySid(entry.sid) : new PrincipalSid(entry.sid);
            aces.add(new AccessControlEntryImpl(++id, acl, sid, permission(entry.permission), entry.granting, false, false));
        }
        return acl;
    }

    public MutableAcl updateAcl(MutableAcl acl) {
        Environment environment = environment((Long) acl.getObjectIdentity().getIdentifier());
        List<Environment.AclEntry> entries = new ArrayList<>();
        for (AccessControlEntry ace : acl.getEntries()) {
            Environment.AclEntry entry = new Environment.AclEntry();
            entry.group = ace.getSid() instanceof GrantedAuthoritySid;
            entry.sid = entry.group ? ((GrantedAuthoritySid) ace.getSid()).getGrantedAuthority()
                    : ((PrincipalSid) ace.getSid()).getPrincipal();
            entry.permission = NAMES.get(Integer.numberOfTrailingZeros(ace.getPermission().getMask()));
            entry.granting = ace.isGranting();
            entries.add(entry);
        }
        environment.permissions = entries;
        return acl;
    }

    private Environment environment(long environmentId) {
        Environment environment = environments.getEnvironment(environmentId);
        if (environment == null) {
            throw new NotFoundException("No ACL for environment " + environmentId);
        }
        return environment;
    }

    private static Permission permission(String name) {
        int bit = NAMES.indexOf(name);
        if (bit < 0) {
            throw new IllegalArgumentException("Unknown permission " + name);
        }
        if (bit < 5) {
            return BasePermission.buildFromMask(1 << bit);
        }
        return new Permission() {
            public int getMask() {
                return 1 << bit;
            }

            public String getPattern() {
                return name;
            }
        };
    }
}
