package kd.bos.mc.mode;

/**
 * 集群（mc_environment_entity）
 */
public class Environment {
    private long id;
    private String number;
    private String name;
    /** 是否涉及静态资源 */
    private boolean isStatic;
    private Machine static_rs_machine;
    private String static_rs_machine_path;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public Machine getStatic_rs_machine() {
        return static_rs_machine;
    }

    public void setStatic_rs_machine(Machine static_rs_machine) {
        this.static_rs_machine = static_rs_machine;
    }

    public String getStatic_rs_machine_path() {
        return static_rs_machine_path;
    }

    public void setStatic_rs_machine_path(String static_rs_machine_path) {
        this.static_rs_machine_path = static_rs_machine_path;
    }
}
