package kd.bos.mc.entity;

/**
 * 机器实体（mc_machine_entity）的字段
 */
public class MachineEntity {
    private long id;
    private String number;
    private String name;
    private String ip;
    private int port;
    private String user;
    private String password;
    private String ostype;
}
