// Stand-in for the host platform's licence SDK: no licence is installed here, so it grants no group.
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class License {

    private final Set<String> groups;
    private final List<License> children = new ArrayList<>();
    private Map<String, Object> info = Collections.emptyMap();

    private License(Set<String> groups) {
        this.groups = groups;
    }

    /** Reads a licence file the console stores ({"sn":..,"licenses":[..]}); its sn must match. Grants no group. */
    public static License parse(String content, String sn) {
        JSONObject file = JSON.parseObject(content);
        if (!file.getString("sn").equals(sn)) {
            throw new IllegalArgumentException("licence sn mismatch: " + sn);
        }
        License license = new License(Collections.<String>emptySet());
        for (Object item : file.getJSONArray("licenses")) {
            License child = new License(Collections.<String>emptySet());
            child.info = (JSONObject) item;
            license.children.add(child);
        }
        return license;
    }

    public List<License> getChildren() {
        return children;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    /** The tenant's licence; this stand-in has none to read, so it holds no group. */
    public static License get(String tenantId, String signature) {
        return new License(Collections.<String>emptySet());
    }

    public boolean hasGroup(String group) {
        return groups.contains(group);
    }
}
