/*
 * Wraps a loaded cluster record and reads its static-resource settings from it. The configured
 * static-resource machine is resolved through Machine.of, which calls back into loadMachine.
 */
package kd.bos.mc.mode;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 集群
 */
public class Environment {

    private final DynamicObject env;
    private boolean isStatic;

    public Environment(DynamicObject env) {
        this.env = env;
    }

    public long getId() {
        return env.getLong("id");
    }

    /** 标记本集群用于静态资源发布 */
    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    /** 静态资源机器上的根目录 */
    public String getStatic_rs_machine_path() {
        return env.getString("static_rs_path");
    }

    /** 静态资源机器，未配置时为null */
    public Machine getStatic_rs_machine() {
        return Machine.of(env.get("static_rs_machine"));
    }

    /**
     * Turns a machine reference into a full machine record. A record without an ip is reloaded by
     * its primary key, and a record with an ip is returned as is. A null, empty or "0" reference
     * gives null, and any other value is used as the id to load.
     */
    static DynamicObject loadMachine(Object ref) {
        if (ref instanceof DynamicObject) {
            DynamicObject machine = (DynamicObject) ref;
            return Objects.isNull(machine.get("ip")) ? BusinessDataServiceHelper.loadSingle(machine.getPkValue(), Machine.ENTITY) : machine;
        }
        return Objects.isNull(ref) || "".equals(String.valueOf(ref)) || "0".equals(String.valueOf(ref))
                ? null : BusinessDataServiceHelper.loadSingle(ref, Machine.ENTITY);
    }
}
