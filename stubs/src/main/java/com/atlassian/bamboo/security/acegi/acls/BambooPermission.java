// Stand-in for the Bamboo host: a Bamboo permission, usable in ACL entries.
package com.atlassian.bamboo.security.acegi.acls;

import org.acegisecurity.acls.Permission;

/**
 * This stub defines only READ and ADMINISTRATION; Bamboo's own class also has other permissions
 * such as WRITE, BUILD and CLONE.
 */
public final class BambooPermission implements Permission {
    public static final BambooPermission READ = new BambooPermission(1, "READ");
    public static final BambooPermission ADMINISTRATION = new BambooPermission(16, "ADMINISTRATION");

    private final int mask;
    private final String name;

    private BambooPermission(int mask, String name) {
        this.mask = mask;
        this.name = name;
    }

    public int getMask() {
        return mask;
    }

    public String getPattern() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && ((Permission) o).getMask() == mask;
    }

    @Override
    public int hashCode() {
        return mask;
    }

    @Override
    public String toString() {
        return name;
    }
}
