// Stand-in for the Bamboo host: the ACL update helper (only named by the plug-in).
package com.atlassian.bamboo.security.acegi.acls;

public class BambooAclUpdateHelper {
}
