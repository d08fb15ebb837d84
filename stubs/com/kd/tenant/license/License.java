// Stand-in for the host platform's licence SDK: no licence is installed here, so it grants no group.
package com.kd.tenant.license;

import java.util.Collections;
import java.util.Set;

public class License {

    private final Set<String> groups;

    private License(Set<String> groups) {
        this.groups = groups;
    }

    /** The tenant's licence; this stand-in has none to read, so it holds no group. */
    public static License get(String tenantId, String signature) {
        return new License(Collections.<String>emptySet());
    }

    public boolean hasGroup(String group) {
        return groups.contains(group);
    }
}
