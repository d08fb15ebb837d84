/*
 * Field-name constants for machine records, so queries and property access name fields by constant
 * instead of by literal string.
 */
package kd.bos.mc.entity;

/**
 * 机器实体（mc_machine_entity）的字段
 */
public class MachineEntity {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String OSTYPE = "ostype";
}
